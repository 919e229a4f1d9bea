/*
 * Renders a text input for a date together with client-side JavaScript that validates it. The
 * constructor fixes one date pattern and a matching SimpleDateFormat; doBody uses them to render
 * the value and set maxlength. doValidation embeds the same pattern and the formatted bounds in
 * the script, so browser and server read dates the same way. checkNull supplies the empty-value
 * test that opens the validation chain.
 */
package palio.modules.html;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import palio.Instance;

public class CalendarField extends FormTag {

  private final Date value;
  /**
   * Upper bound, checked as "value after before" in the script; after is the lower bound, and the
   * constructor takes after before before.
   */
  private final Date before;
  private final Date after;
  private final DateFormat dateFormat;
  private final String stringDateFormat;
  private final String onBlur;
  private final String onFocus;

  public CalendarField(String name, Date value, Date after, Date before, String id, String cssClass, boolean notNull, String onBlur, String onFocus, String label, String stringDateFormat, String additionalCode) {
        super(name, id, cssClass, notNull, label, additionalCode);
        // A null pattern falls back to the current instance's date format.
        this.stringDateFormat = (stringDateFormat != null) ? stringDateFormat : Instance.getCurrent().getInstance().getStringDateFormat();
    dateFormat = new SimpleDateFormat(this.stringDateFormat);
    this.onBlur = onBlur;
    this.onFocus = onFocus;

    this.value = value;
    this.after = after;
    this.before = before;
  }

  @Override
  public void doBody(PrintWriter out, HashMap params) {
    out.write("<input");
    out.write(FormBuilder.printTag("type", "text"));
    out.write(FormBuilder.printTag("name", name));
    out.write(FormBuilder.printTag("id", id, name));
    if (value != null) out.write(FormBuilder.printTag("value", dateFormat.format(value)));
    out.write(FormBuilder.printClass(params, cssClass, notNull));
    // Maxlength is the pattern's length; "yyyy-MM-dd" gives 10.
    out.write(FormBuilder.printTag("maxlength", Integer.toString(stringDateFormat.length())));
    if (onBlur != null) {
      out.write(" onblur=\"");
      out.write(onBlur);
      out.write("\"");
    }
    if (onFocus != null) {
      out.write(" onfocus=\"");
      out.write(onFocus);
      out.write("\"");
    }
    if (additionalCode != null) { out.write(" "); out.write(additionalCode);}
    out.write(">");
    // Written after the input so the not-null marker follows the field.
    out.write(FormBuilder.printNull(params, notNull));

  }

  @Override
  public void doValidation(PrintWriter out) {
    // Builds one if/else-if chain, so only the first failing check adds a message. When the field
    // is optional, an empty value hits the empty statement "if (...);" and skips every later
    // check.
    if(notNull) {
      out.write("\nif (");
      out.write(checkNull());
      out.write(") error+=\"\\n- ");
      out.write(FormBuilder.getTranslation("JSV.Field"));
      out.write(" ");
      out.write((label!=null)?label:"?");
      out.write(" ");
      out.write(FormBuilder.getTranslation("JSV.NotNull"));
      out.write("\";\nelse");
    } else {
            out.write("\nif (");
            out.write(checkNull());
            out.write(");\nelse");
    }
    // A result of 0 from getDateFromFormat is reported as a malformed date.
    out.write(" if(getDateFromFormat(");
    out.write(FormBuilder.getFieldJS(name));
    out.write(".value,'");
    out.write(stringDateFormat);
    out.write("')==0) error+=\"\\n- ");
    out.write(FormBuilder.getTranslation("JSV.BadDate"));
    out.write(" ");
    out.write((label!=null)?label:"?");
    out.write("\";");
    if(after != null) {
      // compareDates(after, value) returning 1 means the entered date is earlier than the lower
      // bound.
      out.write("\nelse if(compareDates('");
      out.write(dateFormat.format(after));
      out.write("','");
      out.write(stringDateFormat);
      out.write("',");
      out.write(FormBuilder.getFieldJS(name)+".value,'");
      out.write(stringDateFormat);
      out.write("')==1) error+=\"\\n- ");
      out.write(FormBuilder.getTranslation("JSV.TooSmallDate"));
      out.write(" ");
      out.write((label!=null)?label:"?");
      out.write("\";");
    }
    if(before != null) {
      // The arguments are reversed here: compareDates(value, before) returning 1 means the entered
      // date is later than the upper bound.
      out.write("\nelse if(compareDates(");
      out.write(FormBuilder.getFieldJS(name) + ".value,'");
      out.write(stringDateFormat);
      out.write("','");
      out.write(dateFormat.format(before));
      out.write("','");
      out.write(stringDateFormat);
      out.write("')==1) error+=\"\\n- ");
      out.write(FormBuilder.getTranslation("JSV.TooBigDate"));
      out.write(" ");
      out.write((label!=null)?label:"?");
      out.write("\";");
    }
  }

  @Override
  public String checkNull() {

    // A JavaScript expression that is true when the field's value is the empty string.
    return FormBuilder.getFieldJS(name) + ".value==\"\"";
  }

  /**
   * Builds a sample required field with both bounds and prints its validation script to standard
   * output, then exits.
   */
  public static void main(String[] args) throws ParseException {
    String formatString = "yyyy-MM-dd";
    SimpleDateFormat format = new SimpleDateFormat(formatString);

    CalendarField field = new CalendarField("test", format.parse("2005-06-22"), format.parse("2005-05-01"), format.parse("2005-07-01"),"x", "y", true, "z", "a", "b", formatString, null);

    PrintWriter out = new PrintWriter(System.out);
    field.doValidation(out);

    out.write("\n");
    out.flush();
    System.exit(0);

  }

}
