/*
 * Renders a group of radio inputs that share one name, one input per option, and the JavaScript
 * that reports the group as unanswered. Each option is an Object[] {value, label}. Its input tag
 * replaces the first INPUT in the template and its label replaces the first LABEL, and the results
 * are written in option order. An input is checked when its value equals the stored value under
 * equals. doValidation wraps checkNull's nullMany call in an if statement that appends a
 * translated message to error.
 */
package palio.modules.html;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;

import palio.Constants;
import palio.PalioException;

public class RadioButtons extends FormTag implements Constants
{
    /**
     * The "0" default is always replaced in the constructor.
     */
    private Object value="0";
    private LinkedList optionList=new LinkedList();
    private String onClick;
    /** szablon każdego z elementów */
    private String template;
    /** domyœlny szablon */
    public static final String defaultTemplate="INPUT LABEL<br>";

    public RadioButtons(String name,Object value,String id,String template,boolean notNull,String onClick,String label,Collection options,String additionalCode)
    {
        super(name,id,null,notNull,label,additionalCode);
        this.value=value;
        this.onClick=onClick;
        // A missing value becomes LONG_ZERO for optional groups, so an option whose value equals
        // it starts checked. Required groups keep null, so nothing is checked.
        if (value==null)
        {
            if (!notNull) this.value=LONG_ZERO;
            else this.value=null;
        }
        // A null template falls back to defaultTemplate, which gives one input and label per line.
        this.template=(template==null?defaultTemplate:template);

        Iterator it=options.iterator();
        while(it.hasNext()) optionList.add(it.next());
    }
    public void doBody(PrintWriter out,HashMap params) throws IOException, PalioException
    {
        // index gives each input a distinct id suffix, so with id "tst" the third option gets
        // "tst_2".
        int index=0;
        Iterator it=optionList.iterator();
        while (it.hasNext())
        {
            StringBuffer buffer=new StringBuffer();
            Object[] temp=(Object[])it.next();
            // konstrukcja buttona
            buffer.append("\n<input type=\"radio\"");
            buffer.append(FormBuilder.printTag("name",name));
            buffer.append(FormBuilder.printTag("value",temp[0]));
            buffer.append(FormBuilder.printTag("onClick",onClick));
            // No id attribute is written when id is null.
            if (id!=null) buffer.append(FormBuilder.printTag("id",id+"_"+index,name+"_"+index));
            // equals is type-sensitive: a Long 5 matches Long 5, but not "5" or an Integer 5.
            if (value!=null) if (temp[0].equals(value)) buffer.append(" checked");
            if (additionalCode!=null) { buffer.append(" "); buffer.append(additionalCode); }
            buffer.append(">");
            // dopasowanie buttona do szablonu
            String inputString=buffer.toString();
            // quoteReplacement keeps any $ or \ in the tag literal. Only the first INPUT is
            // replaced, so a template without INPUT drops the input.
            String tempStr1=template.replaceFirst("INPUT",Matcher.quoteReplacement(inputString));
            // The label's toString is inserted as is, so it may carry HTML markup.
            String tempStr2=tempStr1.replaceFirst("LABEL",Matcher.quoteReplacement(temp[1].toString()));
            // wpisanie do wyjścia
            out.write(tempStr2);
            index++;
        }
    }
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

    /**
     * Builds five options valued Long 1 to 5 with value Long 5, so the fifth row is checked, and
     * the ids run from tst_0 to tst_4.
     */
    public static void main(String[] args) throws IOException, PalioException
    {
        System.out.println("test radio");
        LinkedList opts=new LinkedList();
        for (int i=1;i<6;i++)
        {
            opts.add(new Object[] {new Long(i),"baba_"+i});
        }
        PrintWriter pw=new PrintWriter(System.out);
        RadioButtons rad=new RadioButtons("test",new Long(5),"tst","<tr><td>INPUT</td><td>LABEL</td></tr>\n",true,null,"Hello",opts,null);
        rad.doBody(pw,new HashMap());
        pw.flush();
    }
    public String checkNull() throws IOException, PalioException
    {
        return "nullMany("+FormBuilder.getFieldJS(name)+")";
    }
}
