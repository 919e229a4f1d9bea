/*
 * Renders one HTML checkbox input for a form field. The name and value are HTML-escaped, and the
 * id, checked flag and raw additional attributes are added after them. The field emits no
 * client-side validation, and its null check always returns the constant "true".
 */
package palio.modules.html;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import palio.PalioException;
import palio.modules.Text;

public class CheckBox extends FormTag
{
  private Object value;
  private boolean checked;

  public CheckBox(String name,
                  Object value,
                  boolean checked,
                  String id,
                  String cssClass,
                  boolean notNull,
                  String label,
                  String additionalCode) {
    super(name, id, cssClass, notNull, label, additionalCode);
    this.value = value;
    this.checked = checked;
  }

  @Override
  public void doBody(PrintWriter out, HashMap params)
    throws IOException, PalioException {
    out.write("<input type=\"checkbox\" name=\"");
    out.write(Text.escapeHtml(name));
    out.write("\" value=\"");
    // String.valueOf turns a null value into the text "null" rather than throwing.
    out.write(Text.escapeHtml(String.valueOf(value)));
    out.write("\"");
    out.write(FormBuilder.printTag("id", id, name));
    if (checked) {
      out.write(" checked");
    }
    // The additional code is written as-is, without escaping, and is separated from the attributes
    // before it by one space.
    if (additionalCode != null) { out.write(" "); out.write(additionalCode);}
    out.write(">");
  }

  @Override
  public void doValidation(PrintWriter out)
    throws IOException, PalioException {}

  @Override
  public String checkNull()
    throws IOException, PalioException {
    return  "true";
  }
}
