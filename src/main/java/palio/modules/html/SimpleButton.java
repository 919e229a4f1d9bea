/*
 * Renders a plain button input whose only behaviour comes from the onclick attribute supplied at
 * construction, so it neither submits nor resets the form.
 */
package palio.modules.html;

import java.io.IOException;
import java.io.PrintWriter;

import palio.PalioException;

public class SimpleButton extends FormButton
{
    String onClick;

    public void doBody(PrintWriter out) throws PalioException, IOException
    {
        out.write("<input");
        out.write(FormBuilder.printTag("type","button"));
        out.write(FormBuilder.printTag("name",name));
        out.write(FormBuilder.printTag("id",id));
        out.write(FormBuilder.printTag("value",value));
        out.write(FormBuilder.printTag("class",cssClass));
        out.write(FormBuilder.printTag("onclick",onClick));
        if (additionalCode!=null) out.write(" "+additionalCode);
        out.write(">");
    }
    public SimpleButton(String name,String value,String id,String cssClass,String onClick,String additionalCode)
    {
        super(name,value,id,cssClass,additionalCode);
        this.onClick=onClick;
    }
    /**
     * Prints one sample button to standard output. The flush is needed because this PrintWriter is
     * created without auto-flush, and without it the buffered tag may never appear.
     */
    public static void main(String[] args) throws IOException, PalioException
    {
        PrintWriter outt=new PrintWriter(System.out);
        new SimpleButton("sub","Zapisz","hej","cc",null,null).doBody(outt);
        outt.flush();
    }
}
