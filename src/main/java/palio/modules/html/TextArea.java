/*
 * Renders a multi-line textarea that limits typed length in the browser, plus the JavaScript that
 * reports it when it is left empty. The constructor stores a non-null value and a maxLength that
 * defaults to 500. doBody writes rows, cols, id and class, then onkeypress and onkeyup handlers
 * that pass maxLength to the page functions taLimit and taSub. The escaped value goes between the
 * tags, followed by printNull's output. doValidation emits the same empty-value test that
 * checkNull returns.
 */
package palio.modules.html;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import palio.PalioException;

/** Statyczny komponent pola tekstowego wielowierszowego do formularza
 */
public class TextArea extends FormTag
{
    private String value;
    /** maksymalna liczba znaków wpisana do pola */
    private Long maxLength;
    /** liczba wierszy w polu */
    private Long rows;
    /** liczba kolumn pola */
    private Long cols;

    public TextArea(String name,String value,String id,String cssClass,boolean notNull,String label,Long maxLength,Long rows,Long cols,String additionalCode)
    {
        super(name,id,cssClass,notNull,label,additionalCode);
        this.maxLength=maxLength;
        // wartość null w polu zamieniana jest na pusty napis
        if (value==null) value="";
        this.value=value;

        this.rows=rows;
        this.cols=cols;
        // The default is checked after the assignment, so only a missing maxLength becomes 500.
        if (maxLength==null) this.maxLength=new Long(500);
    }
    public void doBody(PrintWriter out,HashMap params) throws PalioException, IOException
    {
        out.write("<textarea");
        out.write(FormBuilder.printTag("name",name));
        out.write(FormBuilder.printTag("rows",rows));
        out.write(FormBuilder.printTag("cols",cols));
        out.write(FormBuilder.printTag("id",id,name));
        out.write(FormBuilder.printClass(params,cssClass,notNull));
        // generowanie eventów ograniczających długość tekstu do maxLength
        out.write(" onkeypress=\"return taLimit(this,");out.write(String.valueOf(maxLength)); out.write(")\"");
        out.write(" onkeyup=\"taSub(this,");out.write(String.valueOf(maxLength)); out.write(")\"");
        if (additionalCode!=null) { out.write(" "); out.write(additionalCode); }
        out.write(">");
        // Escaping keeps text such as "</textarea>" in the value from closing the element early;
        // "a<b" is written as "a&lt;b".
        if (value!=null) out.write(escapeHtml(value));
        out.write("</textarea>");
        // podœwietlanie obrze¿enia je¿eli pole jest puste
        out.write(FormBuilder.printNull(params,notNull));
    }
    public void doValidation(PrintWriter out)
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
    public String checkNull() throws IOException, PalioException
    {
        return FormBuilder.getFieldJS(name)+".value==\"\"";
    }
    /**
     * Replaces & < > and " with entities and copies every other character; "x&y" becomes
     * "x&amp;y".
     */
    private static String escapeHtml(String text)
    {
        StringBuffer sb=new StringBuffer(text.length());
        for (int i=0;i<text.length();i++)
        {
            char c=text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
