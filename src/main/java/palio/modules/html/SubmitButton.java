/*
 * Renders a submit-type input from the FormButton fields, so pressing it submits the enclosing
 * form.
 */
package palio.modules.html;

import java.io.IOException;
import java.io.PrintWriter;

import palio.PalioException;

public class SubmitButton extends FormButton
{
    public void doBody(PrintWriter out) throws PalioException, IOException
    {
        out.write("<input ");
        out.write(FormBuilder.printTag("type","submit"));
        out.write(FormBuilder.printTag("name",name));
        out.write(FormBuilder.printTag("id",id));
        out.write(FormBuilder.printTag("value",value));
        out.write(FormBuilder.printTag("class",cssClass));
        // Extra attributes are written verbatim after a space, so the caller must supply
        // well-formed markup.
        if (additionalCode!=null) { out.write(" "); out.write(additionalCode); }
        out.write(">");
    }
    public SubmitButton(String name,String value,String id,String cssClass,String additionalCode)
    {
        super(name,value,id,cssClass,additionalCode);
    }
}
