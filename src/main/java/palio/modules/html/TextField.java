/*
 * Renders a single-line text input and builds its client-side validation script. doBody writes the
 * value, class, maxlength, optional onblur and onfocus handlers and additionalCode, then
 * printNull's output. doValidation emits up to three independent blocks in a fixed order: an
 * empty-value check for required fields, a regCheck test when regexp is set, and the text produced
 * by running the user's PalioCode. Each block that fails appends its own translated message to the
 * page's error variable, so one field can add several messages.
 */
package palio.modules.html;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;

public class TextField extends FormTag
{
    private String value;
    /** maksymalna liczba znaków wpisana do pola */
    private Long maxLength;
    /** wyra¿enie regularne */
    private String regexp;
    /** kod wykonywany przed wyst¹pieniem eventu ONBLUR */
    private String onBlur;
    /** kod wykonywany przed wyst¹pieniem eventu ONFOCUS */
    private String onFocus;
    /** kod walidacji użytkownika */
    private PalioCode validationCode;

    public void doBody(PrintWriter out,HashMap params) throws IOException, PalioException
    {
        out.write("<input");
        out.write(FormBuilder.printTag("type","text"));
        out.write(FormBuilder.printTag("name",name));
        out.write(FormBuilder.printTag("id",id,name));
        out.write(FormBuilder.printTag("value",value));
        out.write(FormBuilder.printClass(params,cssClass,notNull));
        out.write(FormBuilder.printTag("maxlength",maxLength));

        // Handler code is written verbatim between double quotes.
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
        if (regexp!=null)
        {
            // The regexp string is written as raw JavaScript, so a value such as /^[0-9]+$/
            // produces regexp = /^[0-9]+$/; and must form a valid script expression.
            out.write("\nregexp = "); out.write(regexp); out.write(";");
            out.write("\nif (regCheck(");
            out.write(FormBuilder.getFieldJS(name));
            // A false result from regCheck on the field's current value appends the translated
            // "bad format" text and the label.
            out.write(".value,regexp)==false) error+=\"\\n- ");
            out.write(FormBuilder.getTranslation("JSV.BadFormat")); out.write(" ");
            out.write(label != null ? label : "");
            out.write("\";");
        }
        if (validationCode!=null)
        {
            // wynik wykonania kodu walidacji użytkownika
            out.write("\n"); out.write(PalioCompiler.executeToBuffer(validationCode.code));
        }
    }

    public TextField(String name,String value,String id,String cssClass,boolean notNull,String onBlur,String onFocus,String label,Long maxLength,String regexp,String additionalCode,PalioCode validationCode)
    {
        super(name,id,cssClass,notNull,label,additionalCode);
        this.onBlur=onBlur;
        this.onFocus=onFocus;
        this.maxLength=maxLength;
        // wartość null w polu zamieniana jest na pusty napis
        if (value==null) value="";
        this.value=value;

        this.regexp=regexp;
        this.validationCode=validationCode;
    }

    public String checkNull() throws IOException, PalioException
    {
        return FormBuilder.getFieldJS(name)+".value==\"\"";
    }
}
