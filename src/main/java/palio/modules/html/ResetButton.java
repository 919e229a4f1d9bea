/*
 * Renders a reset-type input from the name, id, value and class given to the FormButton
 * constructor. When additionalCode is present, it is appended raw after a space, just before the
 * closing bracket.
 */
package palio.modules.html;

import java.io.IOException;
import java.io.PrintWriter;

import palio.PalioException;

/** Statyczny komponent przycisku resetuj¹cego dane w formularzu
 */
public class ResetButton extends FormButton
{
    public void doBody(PrintWriter out) throws IOException, PalioException
    {
        out.write("<input ");
        out.write(FormBuilder.printTag("type","reset"));
        out.write(FormBuilder.printTag("name",name));
        out.write(FormBuilder.printTag("id",id));
        out.write(FormBuilder.printTag("value",value));
        out.write(FormBuilder.printTag("class",cssClass));
        if (additionalCode!=null) out.write(" "+additionalCode);
        out.write(">");
    }
    /**
     * Adds no state of its own, because every field is held by FormButton.
     */
    public ResetButton(String name,String value,String id,String cssClass,String additionalCode)
    {
        super(name,value,id,cssClass,additionalCode);
    }
}
