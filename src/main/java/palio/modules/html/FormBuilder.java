/*
 * Writes an HTML form to the current page writer, runs the form's body code, and then writes a
 * client-side checkFrm_<formID> JavaScript function that the form's onsubmit calls. Field methods
 * called from the body code build FormTag objects. addTag writes each one at once and queues it in
 * tags. After the body runs, createForm asks each queued tag for its validation and emptiness
 * snippets and then clears the queue. params, the default CSS classes and the date/PESEL flags are
 * shared between createForm and the field methods. Tabs follow a similar pattern: addTab queues
 * tabs while makeTabs runs its code, then makeTabs renders and clears them.
 */
package palio.modules.html;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.modules.HTML;
import palio.modules.Page;

/**
 * Klasa obsługująca tworzenie formularzy HTML.
 */
public class FormBuilder {
	/**
	 * Per-form settings, created by createForm with REQUIRED_CHAR "*" and REQUIRED_CLASS "". Each
	 * tag's doBody receives it, and printClass and printNull read it. It stays null until
	 * createForm first runs, so setParam and getParam need that call first.
	 */
	private HashMap params;

	private final Current current;

	/**
	 * Default CSS class for fields whose cssClass argument is null, set by each createForm call.
	 */
	private String inputStyle;
	private String buttonStyle;
	/**
	 * Tags registered by addTag while the form's body code runs, kept in insertion order;
	 * createForm iterates them for validation and the any-check, then clears them.
	 */
	private LinkedList tags = new LinkedList();
	/**
	 * Tabs queued by addTab and consumed and cleared by makeTabs.
	 */
	private LinkedList<Tab> tabs = new LinkedList<Tab>();
	/**
	 * Set by dateField and calendarField; when true, createForm writes the checkFormDate helper
	 * and includes date.js.
	 */
	private boolean useDate = false;
	/**
	 * Set by peselField; when true, createForm writes the checkPeselComm helper.
	 */
	private boolean usePesel = false;

	/**
	 * Names of JavaScript files already written by this builder, so each file is included at most
	 * once per instance.
	 */
	private HashSet loadedScripts = new HashSet();

	public FormBuilder(Current current) {
		this.current = current;
	}
	
	/**
	 * Writes a script tag for the URL that Page.jsURL returns for the name. A second call with the
	 * same name writes nothing.
	 */
	public void getScript(String name) {
		if (!loadedScripts.contains(name)) {
			loadedScripts.add(name);
			PrintWriter out = current.getWriter();
			out.write("\n<script type=\"text/javascript\" src=\"");
			out.write(Page.jsURL(name));
			out.write("\"></script>"); 
		}
	}

	/**
	 * Fields must be added from inside formCode, because tags is read only after that code has
	 * run. validationCode, the per-tag snippets and postValidationCode are written into the body
	 * of checkFrm_<formID> in that order.
	 */
	public void createForm(String formName, String formID, String URL, String defaultInputClass, String defaultButtonClass, String additionalCode, PalioCode formCode, PalioCode validationCode, PalioCode postValidationCode, boolean checkAny, boolean isUploadType, boolean allowEmpty) throws IOException, PalioException {
		inputStyle = defaultInputClass;
		buttonStyle = defaultButtonClass;
		
		// A fresh map for each form, so values set with setParam in one form's code do not carry
		// into the next form.
		params = new HashMap();
		params.put("REQUIRED_CHAR", "*");
		params.put("REQUIRED_CLASS", "");
		
		PrintWriter out = current.getWriter();
		out.write("<form method=\"post\"");
		out.write(isUploadType ? " enctype=\"multipart/form-data\" " : " ");
		out.write("name=\"");
		out.write(formName);
		out.write("\"");
		out.write(" id=\"");
		out.write(formID);
		out.write("\"");
		out.write(" action=\"");
		out.write(URL);
		out.write("\"");
		// The submit handler calls the checkFrm_ function written after the form, so formID must
		// be text that is valid inside a JavaScript function name.
		out.write(" onsubmit=\"return checkFrm_");
		out.write(formID);
		out.write("(this)\"");
		if (additionalCode != null) {
			out.write(" ");
			out.write(additionalCode);
		}
		out.write(">");
		// Hidden marker field posted with every submission of this form.
		out.write("\n<div style=\"display:none;\"><input type=\"hidden\" name=\"_formSubmitted\" value=\"yes\"></div>");
		// Running the body code is what calls the field methods, so each field's HTML is written
		// here and its tag is queued.
		PalioCompiler.execute(formCode.code);
		out.write("</form>");
		out.write("\n\n<script type=\"text/javascript\">");
		out.write("\nfunction checkFrm_");
		out.write(formID);
		out.write("(form) {");
		// The generated checks build their messages up in this JavaScript variable; when it is
		// non-empty, submission is blocked below.
		out.write("\n var error=\"\";");
		if (validationCode != null) {
			out.write("\n");
			PalioCompiler.execute(validationCode.code);
		}
		Iterator it = tags.iterator();
		while (it.hasNext()) {
			FormTag tag = (FormTag)it.next();
			out.write("\n");
			// Each tag writes its own check code into the function body, in the order the fields
			// were added.
			tag.doValidation(out);
		}
		if (postValidationCode != null) {
			out.write("\n");
			PalioCompiler.execute(postValidationCode.code);
		}
		// Any collected error shows one alert, with the translated JSV.FormErrors header followed
		// by the messages, and stops the submit.
		out.write("\nif (error!=\"\") {");
		out.write("\nalert(\"");
		out.write(getTranslation("JSV.FormErrors"));
		out.write(":\"+error);");
		out.write("\nreturn false;}");
		// The variable any stays true only when every tag's checkNull expression evaluates true.
		// For example, with two tags whose expressions give true and false, any becomes false and
		// the form submits without a prompt.
		if (checkAny) {
			out.write("\nvar any=true;");
			Iterator it2 = tags.iterator();
			while (it2.hasNext()) {
				FormTag tag = (FormTag)it2.next();
				out.write("\nif(!(");
				out.write(tag.checkNull());
				out.write(")) {any=false;}");
			}
			// When every expression was true, allowEmpty decides whether the user is asked to
			// confirm with the JSV.LongRes text or is refused outright with
			// JSV.EmptyFormNotAllowed.
			if (allowEmpty) {
				out.write("\nif(any){");
				out.write("\nif(confirm('");
				out.write(getTranslation("JSV.LongRes"));
				out.write("')) return true; else return false;");
				out.write("\n} else return true;");
			} else {
				out.write("\nif(any){");
				out.write("\nalert('");
				out.write(getTranslation("JSV.EmptyFormNotAllowed"));
				out.write("'); return false;");
				out.write("\n} else return true;");				
			}
		} else {
			out.write("\nreturn true;");
		}
		out.write("\n}\n");
		if (useDate) {
			// Maps the result codes of checkDate to translated messages followed by the field
			// label. Any other result returns an empty string, so nothing is added to the errors.
			out.write("\n\nfunction checkFormDate(form,inputName,after,before,stringDateFormat,label){");
			out.write("\nswitch (checkDate(form,inputName,after,before,stringDateFormat)) {");
			out.write("\ncase \"BADFORMAT\": return \"\\n- ");
			out.write(getTranslation("JSV.BadDate"));
			out.write(" \"+label+\"\"; break;");
			out.write("\ncase \"TOOBIG\": return \"\\n- ");
			out.write(getTranslation("JSV.TooBigDate"));
			out.write(" \"+label+\"\"; break;");
			out.write("\ncase \"TOOSMALL\": return \"\\n- ");
			out.write(getTranslation("JSV.TooSmallDate"));
			out.write(" \"+label+\"\"; break;");
			out.write("\ndefault: return \"\";"); 
			out.write("\n}");
			out.write("}");
		}
		if (usePesel) {
			// Maps the result codes of checkPesel to translated messages followed by the label.
			// Any other result yields an empty string.
			out.write("\n\nfunction checkPeselComm(value,label) {");
			out.write("\nswitch (checkPesel(value)) {");
			out.write("\ncase \"TOOSHORT\": return \"\\n- ");
			out.write(getTranslation("JSV.TooShort"));
			out.write(" \"+label+\"\"; break;");
			out.write("\ncase \"CSERROR\": return \"\\n- ");
			out.write(getTranslation("JSV.BadData"));
			out.write(" \"+label+\"\"; break;");
			out.write("\ndefault: return \"\";"); 
			out.write("\n}");
			out.write("}");
		}
		out.write("\n</script>"); 		
		// date.js is included only when a date or calendar field was added. validate.js is
		// requested for every form, but getScript writes it only once per builder.
		if (useDate) {
			getScript("date.js");
		}
		getScript("validate.js");
		// Empties the queue so the next createForm call starts with no tags.
		tags.clear();
	}


	/**
	 * Queues the tag before writing it, so its validation runs in the order fields appear. The
	 * body is written with the params as they are at this moment.
	 */
	public void addTag(FormTag tag) throws IOException, PalioException {
		tags.add(tag);
		tag.doBody(current.getWriter(), params);
	}

	/**
	 * Returns the attribute with a leading space, or an empty string for a null value. For
	 * example, printTag("id", "x") gives ` id="x"`.
	 */
	public static String printTag(String label, Object value) {
		if (value!=null) {
			return ' '+label+"=\"" + value + '"';
		} else return "";
	}
	/**
	 * Joins the non-null values with spaces into one attribute. For example, {"in", "req"} gives `
	 * class="in req"`; if every value is null, or the array is empty, it returns an empty string.
	 */
	public static String printTag(String label, Object[] values) {
		StringBuffer strb = new StringBuffer();
		for (int i=0; i<values.length; i++) {
			if (values[i]!=null) {
				if (i>0) strb.append(" ");
				strb.append(values[i]);
			}
		}
		if (strb.length()>0) {
			return ' '+label+"=\"" + strb.toString() + '"';
		} else return "";
	}

	/**
	 * Falls back to optional when value is null, and returns an empty string when both are null.
	 */
	public static String printTag(String label, Object value, Object optional) {
		if (value!=null) {
			return ' '+label+"=\"" + value + '"';
		} else if (optional!=null) {
			return ' '+label+"=\"" + optional + '"';
		} else return "";
	}

	/**
	 * Unlike printTag, a null value still writes the attribute, with an empty string. A non-null
	 * value is written through the given NumberFormat.
	 */
	public static String printNumericTag(String label, BigDecimal value, NumberFormat format) {
		if (value!=null) {
			return ' '+label+"=\"" + format.format(value) + '"';
		} else return ' '+label+"=\"\"";
	}

	/**
	 * The field methods below replace a null cssClass with the form's default inputStyle and then
	 * hand the tag to addTag.
	 */
	public void uploadField(String name, String value, String id, String cssClass, boolean notNull, String onBlur, String onFocus, String label, String additionalCode) throws IOException, PalioException {
		addTag(new UploadField(name, value, id, cssClass==null?inputStyle:cssClass, notNull, onBlur, onFocus, label, additionalCode));
	}

	public void textField(String name, String value, String id, String cssClass, boolean notNull, String onBlur, String onFocus, String label, Long maxLength, String regexp, String additionalCode, PalioCode validationCode) throws IOException, PalioException {
		addTag(new TextField(name, value, id, cssClass==null?inputStyle:cssClass, notNull, onBlur, onFocus, label, maxLength, regexp, additionalCode, validationCode));
	}

	/**
	 * Marks the form as needing the checkPeselComm helper in its validation script.
	 */
	public void peselField(String name, String value, String id, String cssClass, boolean notNull, String onBlur, String onFocus, String label, String additionalCode) throws IOException, PalioException {
		addTag(new PeselField(name, value, id, cssClass==null?inputStyle:cssClass, notNull, onBlur, onFocus, label, additionalCode));
		usePesel=true;
	}

	/**
	 * Takes no notNull argument, unlike the other text inputs.
	 */
	public void passwordField(String name, String value, String id, String cssClass, String label, Long maxLength, boolean hidden, String additionalCode, Boolean autocomplete) throws IOException, PalioException {
		addTag(new PasswordField(name, value, id, cssClass==null?inputStyle:cssClass, label, maxLength, hidden, additionalCode, autocomplete));
	}

	public void numericField(String name, BigDecimal value, String id, String cssClass, boolean notNull, String onBlur, String onFocus, String label, Long maxLength, NumberFormat format, Long minValue, Long maxValue, String additionalCode) throws IOException, PalioException {
		addTag(new NumericField(name, value, id, cssClass==null?inputStyle:cssClass, notNull, onBlur, onFocus, label, maxLength, format, minValue, maxValue, additionalCode));
	}

	/**
	 * Marks the form as needing the date helper and date.js.
	 */
	public void dateField(String name, Date value, Date after, Date before, String id, String cssClass, boolean notNull, String onBlur, String onFocus, String label, String stringDateFormat, String additionalCode) throws IOException, PalioException {
		addTag(new DateField(name, value, after, before, id, cssClass==null?inputStyle:cssClass, notNull, onBlur, onFocus, label, stringDateFormat, additionalCode));
		useDate=true;
	}

	public void calendarField(String name, Date value, Date after, Date before, String id, String cssClass, boolean notNull, String onBlur, String onFocus, String label, String stringDateFormat, String additionalCode) throws IOException, PalioException {
		addTag(new CalendarField(name, value, after, before, id, cssClass==null?inputStyle:cssClass, notNull, onBlur, onFocus, label, stringDateFormat, additionalCode));
		useDate=true;
	}

	/**
	 * Array overloads copy the options into a LinkedList. The shorter overloads pass null for the
	 * first option's name and value.
	 */
	public void dropList(String name, Object value, String id, String cssClass, boolean notNull, String onChange, String label, Object[] options, String additionalCode) throws IOException, PalioException {
		LinkedList optionList = new LinkedList();
		for (int i=0;i<options.length;i++) optionList.add(options[i]);
		addTag(new DropList(name, value, id, cssClass==null?inputStyle:cssClass, notNull, onChange, label, optionList, additionalCode, null, null));
	}

	public void dropList(String name, Object value, String id, String cssClass, boolean notNull, String onChange, String label, Collection options, String additionalCode) throws IOException, PalioException {
		addTag(new DropList(name, value, id, cssClass==null?inputStyle:cssClass, notNull, onChange, label, options, additionalCode, null, null));
	}

	public void dropList(String name, Object value, String id, String cssClass, boolean notNull, String onChange, String label, Object[] options, String additionalCode, String firstObjectName, Object firstObjectValue) throws IOException, PalioException {
		LinkedList optionList = new LinkedList();
		for (int i=0;i<options.length;i++) optionList.add(options[i]);
		addTag(new DropList(name, value, id, cssClass==null?inputStyle:cssClass, notNull, onChange, label, optionList, additionalCode, firstObjectName, firstObjectValue));
	}

	public void dropList(String name, Object value, String id, String cssClass, boolean notNull, String onChange, String label, Collection options, String additionalCode, String firstObjectName, Object firstObjectValue) throws IOException, PalioException {
		addTag(new DropList(name, value, id, cssClass==null?inputStyle:cssClass, notNull, onChange, label, options, additionalCode, firstObjectName, firstObjectValue));
	}


	/**
	 * Array overload copies the options into a LinkedList before building the tag.
	 */
	public void multipleDropList(String name, Object[] value, Long rows, String id, String cssClass, boolean notNull, String onChange, String label, Object[] options, String additionalCode) throws IOException, PalioException {
		LinkedList optionList = new LinkedList();
		for (int i=0;i<options.length;i++) optionList.add(options[i]);
		addTag(new MultipleDropList(name, value, rows, id, cssClass==null?inputStyle:cssClass, notNull, onChange, label, optionList, additionalCode));
	}

	public void multipleDropList(String name, Object[] value, Long rows, String id, String cssClass, boolean notNull, String onChange, String label, Collection options, String additionalCode) throws IOException, PalioException {
		addTag(new MultipleDropList(name, value, rows, id, cssClass==null?inputStyle:cssClass, notNull, onChange, label, options, additionalCode));
	}

	/**
	 * Passes a null CSS class, so inputStyle is not applied, and the box is never marked as
	 * required.
	 */
	public void CheckBox(String name, Object value, String id, boolean checked, String additionalCode) throws IOException, PalioException {
		addTag(new CheckBox(name, value, checked, id, null, false, null, additionalCode));
	}

	/**
	 * Takes a template instead of a CSS class, and inputStyle is not applied.
	 */
	public void CheckBoxes(String name, Object[] selected, String id, String template, boolean notNull, String onClick, String label, Collection options, String additionalCode) throws IOException, PalioException {
		addTag(new CheckBoxes(name, selected, id, template, notNull, onClick, label, options, additionalCode));
	}

	public void CheckBoxes(String name, Object[] selected, String id, String template, boolean notNull, String onClick, String label, Object[] options, String additionalCode) throws IOException, PalioException {
		LinkedList optionList = new LinkedList();
		for (int i=0;i<options.length;i++) optionList.add(options[i]);
		addTag(new CheckBoxes(name, selected, id, template, notNull, onClick, label, optionList, additionalCode));
	}

	/**
	 * Like CheckBoxes, it uses a template, and the array overload copies the options into a
	 * LinkedList.
	 */
	public void RadioButtons(String name, Object value, String id, String template, boolean notNull, String onClick, String label, Collection options, String additionalCode) throws IOException, PalioException {
		addTag(new RadioButtons(name, value, id, template, notNull, onClick, label, options, additionalCode));
	}

	public void RadioButtons(String name, Object value, String id, String template, boolean notNull, String onClick, String label, Object[] options, String additionalCode) throws IOException, PalioException {
		LinkedList optionList = new LinkedList();
		for (int i=0;i<options.length;i++) optionList.add(options[i]);
		addTag(new RadioButtons(name, value, id, template, notNull, onClick, label, optionList, additionalCode));
	}

	/**
	 * cssClass is passed through as given, so a null value does not fall back to inputStyle here.
	 */
	public void textArea(String name, String value, String id, String cssClass, boolean notNull, String label, Long maxLength, Long rows, Long cols, String additionalCode) throws IOException, PalioException {
		addTag(new TextArea(name, value, id, cssClass, notNull, label, maxLength, rows, cols, additionalCode));
	}

	/**
	 * Buttons are written directly and are not queued in tags, so they take no part in validation
	 * or the any-check. A null cssClass falls back to buttonStyle.
	 */
	public void submitButton(String name, String value, String id, String cssClass, String additionalCode) throws IOException, PalioException {
		new SubmitButton(name, value, id, cssClass==null?buttonStyle:cssClass, additionalCode).doBody(current.getWriter());
	}

	public void resetButton(String name, String value, String id, String cssClass, String additionalCode) throws IOException, PalioException {
		new ResetButton(name, value, id, cssClass==null?buttonStyle:cssClass, additionalCode).doBody(current.getWriter());
	}

	public void simpleButton(String name, String value, String id, String cssClass, String onClick, String additionalCode) throws IOException, PalioException {
		new SimpleButton(name, value, id, cssClass==null?buttonStyle:cssClass, onClick, additionalCode).doBody(current.getWriter());
	}

	/**
	 * An active tab is written as a link, marked with the class "current" when selected. An
	 * inactive tab is written as a span with the class "disabled".
	 */
	private class Tab {
		String label;
		String link;
		boolean active;

		public Tab(String label, String link, Boolean active) {
			this.label = label;
			this.link = link;
			// A null active argument throws NullPointerException when it is unboxed here.
			this.active = active;
		}

		public void write(boolean current) {
			// The current parameter hides the outer field of the same name, which is why the
			// writer is reached through FormBuilder.this.
			PrintWriter out = FormBuilder.this.current.getWriter();
			if (active) {
				out.write("\n<a href=\"");
				out.write(link);
				out.write("\"");
				if (current) out.write(" class=\"current\"");
				out.write(">");
				out.write(label);
				out.write("</a>");
			} else {
				out.write("\n<span class=\"disabled\">");
				out.write(label);
				out.write("</span>");
			}
		}
	}

	/**
	 * Meant to be called from the code that makeTabs runs, which renders the queued tabs right
	 * after that code returns.
	 */
	public void addTab(String label, String link, Boolean active) {
		tabs.add(new Tab(label, link, active));
	}

	/**
	 * current is a zero-based index: 1 marks the second tab, and an index outside the list marks
	 * no tab. The queue is cleared afterwards.
	 */
	public void makeTabs(int current, PalioCode code) throws PalioException {
		PrintWriter out = this.current.getWriter();
		out.write("<div class=\"nav\">\n");
		PalioCompiler.execute(code.code);
		Iterator<Tab> it = tabs.iterator();
		int i=0;
		while (it.hasNext()) {
			Tab tab = it.next();
			if (i==current) {
				tab.write(true);
			} else {
				tab.write(false);
			}
			i++;
		}
		out.write("\n&nbsp;\n</div>");
		tabs.clear();
	}

	/**
	 * Marks every tab whose label equals currentLabel, so duplicate labels are all shown as
	 * current. A tab with a null label throws NullPointerException.
	 */
	public void makeTabs(String currentLabel, PalioCode code) throws PalioException {
		PrintWriter out = current.getWriter();
		out.write("<div class=\"nav\">\n");
		PalioCompiler.execute(code.code);
		Iterator<Tab> it = tabs.iterator();
		while (it.hasNext()) {
			Tab tab = it.next();
			if (tab.label.equals(currentLabel)) {
				tab.write(true);
			} else {
				tab.write(false);
			}
		}
		out.write("\n&nbsp;\n</div>");
		tabs.clear();
	}

	/**
	 * Because addTag writes each field at once, a change here affects only fields added after it,
	 * such as REQUIRED_CHAR for later labels.
	 */
	public void setParam(Object key, Object value) {
		params.put(key, value);
	}

	public Object getParam(Object key) {
		return params.get(key);
	}

	/**
	 * For a required field with REQUIRED_CLASS "req" and cssClass "in", returns ` class="in req"`.
	 * An empty or missing REQUIRED_CLASS leaves just the field's own class.
	 */
	public static String printClass(HashMap params, String cssClass, boolean notNull) {
		if (notNull) {
			String rc = (String)params.get("REQUIRED_CLASS");
			if (rc!=null && rc.length()>0) return printTag("class", new Object[]{cssClass,rc});
			else return printTag("class", cssClass);
		} else return printTag("class", cssClass);
	}

	/**
	 * For a required field, returns a space followed by REQUIRED_CHAR, " *" by default. It returns
	 * an empty string when the field is optional or REQUIRED_CHAR is unset.
	 */
	public static String printNull(HashMap params, boolean notNull) {
		if (notNull) {
			String rc;
			if ((rc=(String)params.get("REQUIRED_CHAR"))!=null) return " "+rc;
			else return "";
		} else return "";
	}

	/**
	 * Builds the JavaScript lookup of a field by name within the form argument; for example, "age"
	 * gives form.elements['age'].
	 */
	static String getFieldJS(String name) {
		return "form.elements['"+name+"']";
	}

	/**
	 * Reads the text from the instance's "html" module. If PalioException is thrown, the key
	 * itself is returned, so the generated script still shows something.
	 */
	static String getTranslation(String key) {
		try {   	
			HTML html = (HTML)Instance.getCurrent().getInstance().getModule("html");
			return html.getModuleTranslation(key);
		} catch (PalioException ex) {
			return key;
		}
	}
}
