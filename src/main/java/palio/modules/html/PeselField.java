/*
 * Text field capped at 11 characters whose validation adds a client-side checkPeselComm call to
 * the checks inherited from TextField.
 */
package palio.modules.html;

import java.io.IOException;
import java.io.PrintWriter;

import palio.PalioException;

public class PeselField extends TextField
{
    public PeselField(String name,String value,String id,String cssClass,boolean notNull,String onBlur,String onFocus,String label,String additionalCode)
    {
        super(name,value,id,cssClass,notNull,onBlur,onFocus,label,new Long(11),null,additionalCode,null);
    }
    public void doValidation(PrintWriter out) throws IOException, PalioException
    {
        super.doValidation(out);
        // The result is appended to the page script's error string, with the label quoted as the
        // second argument.
        out.write("\nerror+=checkPeselComm("+FormBuilder.getFieldJS(name)+".value,'"+label+"')");
    }
}
