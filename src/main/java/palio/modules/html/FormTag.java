/*
 * Base for the fields FormBuilder queues: doBody writes the field's HTML using the form's params,
 * doValidation writes script placed inside checkFrm_, and checkNull returns the JavaScript
 * expression tested by the form's any-check.
 */
package palio.modules.html;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import palio.PalioException;

/**
 * Elementy formularzy
 */
public abstract class FormTag {
    protected String name;
    protected String id;
    protected String cssClass;
    protected boolean notNull;
    protected String additionalCode;
    protected String label;

    public abstract void doBody(PrintWriter out, HashMap params) throws IOException, PalioException;

    public abstract void doValidation(PrintWriter out) throws IOException, PalioException;

    public abstract String checkNull() throws IOException, PalioException;

    public FormTag(String name, String id, String cssClass, boolean notNull, String label, String additionalCode) {
        this.name = name;
        this.id = id;
        this.cssClass = cssClass;
        this.notNull = notNull;
        this.label = label;
        this.additionalCode = additionalCode;
    }
}
