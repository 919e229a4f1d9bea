/*
 * Runs pages that call the HTML module and checks the markup or JavaScript they output as
 * substrings or exact text. The tests cover form, field and menu builders, the validation script
 * of NumericField, and white-list and black-list filtering of tags and attributes.
 */
package palio.modules.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.test.ServerTestSupport;

/** The HTML module: a page with a form, its fields and a menu; white-list filtering of HTML. */
public class HtmlFormTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerTestSupport.start();
	}

	@Test
	public void pageBuildsFormWithFieldsAndMenu() throws Exception {
		// The fourth and fifth createForm arguments become the class of inputs ("inp") and of
		// buttons ("btn"). The textField length 5 becomes maxlength="5".
		String body = ServerTestSupport.ok(ServerTestSupport.getPage("html_form", 1, "$html.createForm(\"order\", \"orderForm\", \"save.html\", \"inp\", \"btn\", "
				+ "{$html.textField(\"name\", \"Pen\", 5, true, \"Name\") $html.submitButton(\"ok\", \"Save\")}, {})"
				+ "$html.createMenu(\"main\", 120, 10, 10, {$html.addMenuItem(\"Home\", \"home.html\", true)})", null));
		assertTrue(body, body.contains("<form method=\"post\" name=\"order\" id=\"orderForm\" action=\"save.html\""));
		assertTrue(body, body.contains("<input type=\"text\" name=\"name\" id=\"name\" value=\"Pen\" class=\"inp\" maxlength=\"5\">"));
		assertTrue(body, body.contains("type=\"submit\" name=\"ok\" value=\"Save\" class=\"btn\""));
		// The menu is emitted as a JavaScript call on an object named after the menu, "main".
		assertTrue(body, body.contains("main.addMenuItem(new menuItem(\"Home\", \"\", \"home.html\"));"));
	}

	@Test
	public void numericFieldValidatesMinAndMax() throws Exception {
		// NumericField is built directly with a US number format, minimum 1 and maximum 10, and
		// doValidation writes its check to the StringWriter.
		String body = ServerTestSupport.ok(ServerTestSupport.getPage("html_numeric", 101, "def sw = new StringWriter(), pw = new PrintWriter(sw)\n"
				+ "new palio.modules.html.NumericField('qty', null, null, null, false, null, null, 'Qty', null, java.text.NumberFormat.getNumberInstance(Locale.US), 1L, 10L, null).doValidation(pw)\n"
				+ "pw.flush(); print sw", null));
		// The script strips everything but digits, '.' and '-' before parseFloat. With the US
		// format both sides of the separator replace are ".".
		assertTrue(body, body.contains("if (parseFloat(form.elements['qty'].value.replace(/[^0-9.-]/g,\"\").replace(\".\",\".\"))<1) error+="));
		assertTrue(body, body.contains("if (parseFloat(form.elements['qty'].value.replace(/[^0-9.-]/g,\"\").replace(\".\",\".\"))>10) error+="));
	}

	@Test
	public void whiteListStripsDisallowedTag() throws Exception {
		String body = ServerTestSupport.ok(ServerTestSupport.getPage("html_white", 101, "print palio.Groovy.module('html').whiteList("
				+ "'<p class=\"x\" onclick=\"evil()\">Hi <script>alert(1)</script><b>there</b></p>', [p: [class: null], b: null])", null));
		// Only p's class attribute is kept, so onclick is dropped but leaves a space before '>'.
		// The script tag is removed while its text stays, and b is kept without attributes.
		assertEquals("<p class=\"x\" >Hi alert(1)<b>there</b></p>", body.trim());
	}

	@Test
	public void blackListRemovesOnlyMatchingValuesInAnyCase() throws Exception {
		String body = ServerTestSupport.ok(ServerTestSupport.getPage("html_black", 101, "print palio.Groovy.module('html').blackList("
				+ "'<a href=\"http://x\">t</a><a HREF=\"javascript:y\">u</a>', [a: [href: ['javascript:.*']]])", null));
		// Only the href matching 'javascript:.*' is removed, even though it is written HREF. The
		// http link is kept.
		assertEquals("<a href=\"http://x\">t</a><a >u</a>", body.trim());
	}
}
