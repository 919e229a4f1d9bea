/*
 * Renders one password or text input and the JavaScript that reports it when it is left empty. The
 * hidden flag chooses the input type. value, maxlength and an optional autocomplete attribute are
 * added, and additionalCode goes last inside the tag. The constructor always passes true as
 * notNull to FormTag, so doValidation and checkNull produce the emptiness test on field.value. The
 * class attribute comes from a plain printTag call, so params is not consulted and no printNull
 * output follows the input.
 */
package palio.modules.html;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import palio.PalioException;

/** Statyczny komponent pola hasła do formularza
 */
public class PasswordField extends FormTag
{
    private String value;
    private Long maxLength;
    private boolean isHidden;
    /**
     * The constructor always overwrites this default with its argument; null then means no
     * autocomplete attribute is written.
     */
    private Boolean autocomplete=false;

    public void doBody(PrintWriter out,HashMap params) throws IOException, PalioException
    {
        out.write("<input");
        if (isHidden) out.write(FormBuilder.printTag("type","password"));
        else out.write(FormBuilder.printTag("type","text"));
        out.write(FormBuilder.printTag("name",name));
        out.write(FormBuilder.printTag("id",id,name));
        out.write(FormBuilder.printTag("value",value));
        out.write(FormBuilder.printTag("class",cssClass));
        out.write(FormBuilder.printTag("maxlength",maxLength));

        // true writes autocomplete="on" and false writes "off".
        if (autocomplete!=null)
            out.write(FormBuilder.printTag("autocomplete",(autocomplete.booleanValue() ? "on" : "off")));

        if (additionalCode!=null) { out.write(" "); out.write(additionalCode); }
        out.write(">");
    }
    /**
     * The generated line appends the translated "field" text, the label (or nothing if it is null)
     * and the translated "not null" text to error when the value is an empty string.
     */
    public void doValidation(PrintWriter out) throws IOException, PalioException
    {
        // je¿eli pole nie mo¿e byæ puste generowanie wymaganego walidatora
        if (notNull)
        {
            out.write("\nif (");
            out.write(FormBuilder.getFieldJS(name));
            out.write(".value==\"\") error+=\"\\n- ");
            out.write(FormBuilder.getTranslation("JSV.Field")); out.write(" ");
            out.write(label != null ? label : "");
            out.write(" ");
            out.write(FormBuilder.getTranslation("JSV.NotNull"));
            out.write("\";");
        }
    }
    public PasswordField(String name,String value,String id,String cssClass,String label,Long maxLength,boolean hidden,String additionalCode,Boolean autocomplete)
    {
        super(name,id,cssClass,true,label,additionalCode);
        this.maxLength=maxLength;
        // A null value is stored as an empty string.
        if (value==null) value="";
        this.value=value;
        isHidden=hidden;
        this.autocomplete=autocomplete;
    }
    /**
     * Writes a sample field to standard output. The flush is needed because this PrintWriter does
     * not flush on its own.
     */
    public static void main(String[] args)
    {
        try
        {
            PrintWriter out=new PrintWriter(System.out);
            // The final false is autoboxed to Boolean, so the sample renders autocomplete="off".
            new PasswordField("hello","badziam","12","class","label",new Long(10),true,null,false).doBody(out,new HashMap());
            out.flush();
        } catch (Exception e) { e.printStackTrace(); }
    }
    public String checkNull() throws IOException, PalioException
    {
        return FormBuilder.getFieldJS(name)+".value==\"\"";
    }
}
