package palio.modules.html;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import palio.PalioException;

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
    out.write(escapeAttr(name));
    out.write("\" value=\"");
    out.write(escapeAttr(String.valueOf(value)));
    out.write("\"");
    out.write(FormBuilder.printTag("id", id, name));
    if (checked) {
      out.write(" checked");
    }
    if (additionalCode != null) { out.write(" "); out.write(additionalCode);}
    out.write(">");
  }

  private static String escapeAttr(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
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
