/*
 * Renders a group of checkboxes that share one name, built from a collection of {value,
 * description} pairs. Each pair fills a template: the first INPUT becomes the input tag and the
 * first LABEL becomes the description. The constructor copies the options into a list, and doBody
 * walks that list in order. A box is checked when its value's string form equals any selected
 * entry's. When notNull is set, doValidation emits a JavaScript line that adds an error if the
 * checkNull expression is true.
 */
package palio.modules.html;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;

import palio.PalioException;

public class CheckBoxes extends FormTag
{
  private Object[] selected;
  private LinkedList optionList = new LinkedList();
  private String onClick;
  private String template;
  
  /**
   * Used when the template passed in is null: the input, then the label, then a line break.
   */
  public final static String defaultTemplate = "INPUT LABEL<br>";

  public CheckBoxes(String name,
		    Object[] selected,
		    String id,
		    String template,
		    boolean notNull,
		    String onClick,
		    String label,
		    Collection options,
            String additionalCode)
  {
    super(name, id, null, notNull, label, additionalCode);
    this.selected = selected;
    this.onClick = onClick;
    this.template = (template==null)?defaultTemplate:template;
    //options contain array of 2 Objects {value, description} 
    Iterator it = options.iterator();
    while (it.hasNext())
      optionList.add(it.next());
  }

  @Override
  public void doBody(PrintWriter out, HashMap params)
    throws IOException, PalioException
  {
    int index = 0;
    Object[] temp;
    Iterator it = optionList.iterator();
    while (it.hasNext())
    {
      StringBuffer buffer = new StringBuffer(4096);
      // Each option must be an Object[] holding the value at index 0 and the description at index
      // 1.
      temp = (Object[])it.next();
      
      buffer.append("\n<input type=\"checkbox\"");
      buffer.append(FormBuilder.printTag("name", name));
      buffer.append(FormBuilder.printTag("value", temp[0]));
      if (id != null)
        buffer.append(FormBuilder.printTag("id", id+"_"+index, name+"_"+index));
      buffer.append(FormBuilder.printTag("onClick", onClick));
      boolean found = false;
      // Values are compared by toString, so a Long 3 matches the String "3".
      if (selected != null)
	for (int i=0; i<selected.length; i++)
	  if (temp[0].toString().equals(selected[i].toString()))
	    found = true;
      if (found)
	buffer.append(" checked");
      
      if (additionalCode != null) buffer.append(" "+additionalCode);
      buffer.append(">");
      String inputString = buffer.toString();
      // quoteReplacement keeps any $ or \ in the generated tag literal. The LABEL replacement runs
      // on the text that already has INPUT substituted.
      String tempStr1 = template.replaceFirst("INPUT", Matcher.quoteReplacement(inputString));
      String tempStr2 = tempStr1.replaceFirst("LABEL", Matcher.quoteReplacement(temp[1].toString()));
      out.write(tempStr2);
      index++;
    }
  }

  @Override
  public void doValidation(PrintWriter out)
    throws IOException, PalioException {
    if (notNull) {
      out.write("\nif (");
      out.write(checkNull());
      out.write(") error+=\"\\n- ");
      out.write(FormBuilder.getTranslation("JSV.NotNullSel"));
      out.write(" ");
      out.write((label != null)?label:"?");
      out.write("\";");
    }
  }
  
  @Override
  public String checkNull()
    throws IOException, PalioException {
    return  "nullMany(" + FormBuilder.getFieldJS(name) + ")";
  }
  
  /**
   * Prints five table rows with values 1, 3 and 5 checked and ids tst_0 to tst_4.
   */
  public static void main(String[] args)
    throws IOException, PalioException
  {
    System.out.println("test radio");
    LinkedList opts = new LinkedList();
    Object[] selec = {"1", "3", "5"};
    for (int i=1; i<6; i++)
    opts.add(new Object[] {new Long(i), "baba_"+i});
    
    PrintWriter pw = new PrintWriter(System.out);
    CheckBoxes rad = new CheckBoxes("test", selec, "tst", "<tr><td>INPUT</td><td>LABEL</td></tr>\n", true, null, "Hello", opts, null);
    rad.doBody(pw,null);
    pw.flush();
  }
}
