/*
 * Renders an HTML text input for a decimal number and writes client-side JavaScript checks for
 * emptiness and a numeric range. The constructor stores the field settings and falls back to the
 * default locale's number format when none is given. doBody writes the input with its value
 * formatted by that format, plus blur and focus handlers that call leaveNumericField and
 * enterNumericField before any caller script. doValidation appends statements that add messages to
 * an `error` variable, and checkNull returns the emptiness test for the same field.
 */
package palio.modules.html;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;

import palio.PalioException;

public class NumericField extends FormTag
{
    private Long maxLength;
    private BigDecimal value;
    private Long minValue;
    private Long maxValue;
    private String onBlur;
    private String onFocus;
    private NumberFormat format;
    
    public NumericField(String name,BigDecimal value,String id,String cssClass,boolean notNull,String onBlur,String onFocus,String label,Long maxLength,NumberFormat format,Long minValue,Long maxValue,String additionalCode)
    {
        super(name,id,cssClass,notNull,label,additionalCode);
        this.onBlur=onBlur;
        this.onFocus=onFocus;
        this.value=value;
        this.maxLength=maxLength;
        this.minValue=minValue;
        this.maxValue=maxValue;
        // The format's maximum fraction digits later set the digit count passed to the blur
        // handler, so the format is never null after construction.
        if (format==null) this.format=NumberFormat.getNumberInstance();
        else this.format=format;
    }
    public void doBody(PrintWriter out,HashMap params) throws IOException, PalioException
    {
        // For a format allowing two fraction digits, the blur handler becomes
        // `leaveNumericField(this,2)`.
        int decimalDigits=format.getMaximumFractionDigits();

        out.write("<input");
        out.write(FormBuilder.printTag("type","text"));
        out.write(FormBuilder.printTag("name",name));
        out.write(FormBuilder.printTag("id",id));
        out.write(FormBuilder.printNumericTag("value",value,format));
        out.write(FormBuilder.printClass(params,(cssClass==null?"":cssClass+" ")+"numeric",notNull));
        out.write(FormBuilder.printTag("maxlength",maxLength));
        out.write(" onblur=\"leaveNumericField(this,"+decimalDigits+");");
        // The built-in handler always runs first, and the extra semicolon separates it from the
        // caller's script.
        if (onBlur!=null) { out.write(";"); out.write(onBlur); }
        out.write("\"");
        out.write(" onfocus=\"enterNumericField(this);");
        if (onFocus!=null) { out.write(";"); out.write(onFocus); }
        out.write("\"");
        if (additionalCode!=null) out.write(" "+additionalCode);
        out.write(">");

        out.write(FormBuilder.printNull(params,notNull));
    }
    public void doValidation(PrintWriter out)
    {
        // je¿eli pole nie mo¿e byæ puste generowanie wymaganego walidatora
        if (notNull)
        {
            out.write("\nif ("+FormBuilder.getFieldJS(name)+".value==\"\") error+=\"\\n- pole "+label+" nie mo\u017ce by\u0107 puste\";");
        }
        // sprawdzenie zakresu wartości (separator dziesiętny wg formatu pola)
        char sep=(format instanceof DecimalFormat)?((DecimalFormat)format).getDecimalFormatSymbols().getDecimalSeparator():'.';
        // Keeps only digits, the separator and minus, then turns the first separator into a dot,
        // so with a comma separator "1 234,5" becomes "1234,5" and then 1234.5.
        String number="parseFloat("+FormBuilder.getFieldJS(name)+".value.replace(/[^0-9"+sep+"-]/g,\"\").replace(\""+sep+"\",\".\"))";
        // The limits are inclusive, since a value equal to minValue passes, and an empty field
        // parses to NaN, which fails both comparisons.
        if (minValue!=null) out.write("\nif ("+number+"<"+minValue+") error+=\"\\n- "+FormBuilder.getTranslation("JSV.BadData")+" "+label+"\";");
        if (maxValue!=null) out.write("\nif ("+number+">"+maxValue+") error+=\"\\n- "+FormBuilder.getTranslation("JSV.BadData")+" "+label+"\";");
    }
    public String checkNull() throws IOException, PalioException
    {
        return FormBuilder.getFieldJS(name)+".value==\"\"";
    }
}
