/*
 * Renders a multi-select HTML list and, when the field is required, the JavaScript line that
 * reports it as empty. The constructor copies the options, and each option must be an Object[]
 * holding the value at index 0 and the shown text at index 1. doBody writes the select element and
 * marks an option selected when its value's string form matches any entry in selected.
 * doValidation wraps the expression from checkNull in an if statement that appends a translated
 * message to the page's error variable.
 */
package palio.modules.html;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import palio.PalioException;

/** ma tablice zaznaczonych opcji
 */
public class MultipleDropList extends FormTag
{
    /**
     * Preselected values; they are compared through toString, so a Long 7 here matches an option
     * value "7".
     */
    private Object[] selected;
    private LinkedList optionList=new LinkedList();
    private String onChange;

    /** szablon każdego z elementów */
    private String template;
    private Long rows;
    /** domyœlny szablon */
    public static final String defaultTemplate="INPUT LABEL<br>";

    /**
     * options must not be null, since it is iterated at once. Each element is cast to Object[]
     * later in doBody, so other element types fail there, not here.
     */
    public MultipleDropList(String name,Object[] selected,Long rows,String id,String cssClass,boolean notNull,String onChange,String label,Collection options,String additionalCode)
    {
        super(name,id,cssClass,notNull,label,additionalCode);
        this.selected=selected;
        this.onChange=onChange;
        this.rows=rows;
        
        // The options are copied, so later changes to the passed collection do not change the
        // rendered list.
        Iterator it=options.iterator();
        while(it.hasNext()) optionList.add(it.next());
    }
    public void doBody(PrintWriter out,HashMap params) throws IOException, PalioException
    {
        out.write("<select multiple");
        out.write(FormBuilder.printTag("size",rows));
        out.write(FormBuilder.printTag("name",name));
        out.write(FormBuilder.printClass(params,cssClass,notNull));
        out.write(FormBuilder.printTag("id",id,name));
        out.write(FormBuilder.printTag("onchange",onChange));
        // additionalCode is written verbatim after a space, inside the opening tag.
        if (additionalCode!=null) { out.write(" "); out.write(additionalCode); }
        out.write(">");

        Iterator it=optionList.iterator();
        while (it.hasNext())
        {
            Object[] temp=(Object[])it.next();
            out.write("\n<option");
            out.write(FormBuilder.printTag("value",temp[0]));
            // zaznaczanie
            boolean found=false;
            // The loop keeps scanning after a match and skips null entries. For example, selected
            // {"3", null, 7L} marks an option whose value is 7L, because "7".equals("7").
            if (selected!=null)
            {
                for (int i=0;i < selected.length;i++)
                    if (selected[i]!=null)
                        if (temp[0].toString().equals(selected[i].toString()))
                            found=true;
            }
            if (found) out.write(" selected");
            out.write(">");
            // String.valueOf turns a null label into "null" before it is escaped.
            out.write(escapeHtml(String.valueOf(temp[1])));
            out.write("</option>");
        }
        out.write("\n</select>");
        out.write(FormBuilder.printNull(params,notNull));

    }
    /**
     * Emits a check only for required fields, in the form if (nullDrop(field)) error+="\n- <text>
     * <label>"; a null label adds nothing.
     */
    public void doValidation(PrintWriter out) throws IOException, PalioException
    {
        // je¿eli pole nie mo¿e byæ puste generowanie wymaganego walidatora
        if (notNull)
        {
            out.write("\nif (");
            out.write(checkNull());
            out.write(") error+=\"\\n- ");
            out.write(FormBuilder.getTranslation("JSV.NotNullSel")); out.write(" ");
            out.write(label != null ? label : "");
            out.write("\";");
        }
    }
    public String checkNull() throws IOException, PalioException
    {
        return "nullDrop("+FormBuilder.getFieldJS(name)+")";
    }
    /**
     * Replaces & < > and " with entities and copies every other character, so "a<b&c" becomes
     * "a&lt;b&amp;c". Single quotes pass through unchanged.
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
