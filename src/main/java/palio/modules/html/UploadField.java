/*
 * Renders a file-upload input and the JavaScript that reports it when no file is chosen. The
 * constructor stores the name, a non-null value and optional onblur and onfocus code. doBody
 * writes the input with type file, then printNull's output. doValidation emits an empty-value
 * check for required fields, which appends the translated field text, the label and the "not null"
 * text to error; checkNull returns the same test.
 */
package palio.modules.html;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import palio.PalioException;

/** Statyczny komponent pola wejœcia do formularza.
 */
public class UploadField extends FormTag
{
    private String value;
    /** kod wykonywany przed wyst¹pieniem eventu ONBLUR */
    private String onBlur;
    /** kod wykonywany przed wyst¹pieniem eventu ONFOCUS */
    private String onFocus;

    public void doBody(PrintWriter out,HashMap params) throws IOException, PalioException
    {
        out.write("<input");
        out.write(FormBuilder.printTag("type","file"));
        out.write(FormBuilder.printTag("name",name));
        out.write(FormBuilder.printTag("id",id,name));
        out.write(FormBuilder.printTag("value",value));
        out.write(FormBuilder.printClass(params,cssClass,notNull));
        // Handler code is written verbatim between double quotes, and a null handler is left out.
        if (onBlur!=null) { out.write(" onblur=\""); out.write(onBlur); out.write("\""); }
        if (onFocus!=null) { out.write(" onfocus=\""); out.write(onFocus); out.write("\""); }
        if (additionalCode!=null) { out.write(" "); out.write(additionalCode); }
        out.write(">");
        // podœwietlanie obrze¿enia je¿eli pole jest puste
        out.write(FormBuilder.printNull(params,notNull));
    }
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

    public UploadField(String name,String value,String id,String cssClass,boolean notNull,String onBlur,String onFocus,String label,String additionalCode)
    {
        super(name,id,cssClass,notNull,label,additionalCode);
        this.onBlur=onBlur;
        this.onFocus=onFocus;
        // A null value is stored as an empty string.
        if (value==null) value="";
        this.value=value;
    }

    public String checkNull() throws IOException, PalioException
    {
        return FormBuilder.getFieldJS(name)+".value==\"\"";
    }
}
