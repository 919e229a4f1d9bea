/*
 * Base for buttons that FormBuilder writes straight to the page; it holds name, value, id, CSS
 * class and extra attribute code, and each subclass renders itself in doBody.
 */
package palio.modules.html;

import java.io.IOException;
import java.io.PrintWriter;

import palio.PalioException;

/**
 * Przyciski formularzy
 */
public abstract class FormButton {
	protected String name;
	protected String id;
	protected String cssClass;
	protected String value;
	protected String additionalCode;
	
	public abstract void doBody(PrintWriter out) throws IOException, PalioException;

	public FormButton(String name, String value, String id, String cssClass, String additionalCode) {
		this.name = name;
		this.id = id;
		this.cssClass = cssClass;
		this.value = value;
		this.additionalCode = additionalCode;
	}
}
