/*
 * Starts the shared test server once and registers two Groovy pages: a view page that prints its
 * three arguments, and a controller page whose handler is chosen from the request parameters. Each
 * test fetches the controller page with a query string and compares the trimmed printed text. The
 * save handler binds an Order bean, validates it, and then either returns an array for its view to
 * print or prints the faults itself. The page ID lives in a static field set by start, so start
 * must run before any test.
 */
package evvotix;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.test.ServerTestSupport;
import palio.test.ServerTestSupport.Response;

/** evvotix.mvc.Controller pages (Groovy) with bound, validated beans; dictionaries. */
public class ControllerTest {

	/**
	 * ID returned by addPage for the controller page; get builds every request URL from it.
	 */
	private static long page;

	@BeforeClass
	public static void start() throws Exception {
		ServerTestSupport.start();
		// Prints args[0], args[1] and args[2]: save names this view and returns [id, name,
		// quantity], so id=5, name Pen and quantity 3 print "saved 5: Pen x 3".
		ServerTestSupport.addPage("mvc_saved", 101, "print \"saved ${args[0]}: ${args[1]} x ${args[2]}\"", false);
		// On a binding fault or failed validation, save calls setView() and returns null, and the
		// tests then expect only the "invalid ..." text. handleException prints the exception's
		// simple class name, which the privilege and token test checks.
		page = ServerTestSupport.addPage("mvc_orders", 101, String.join("\n",
				"import evvotix.mvc.Controller",
				"import evvotix.mvc.annotations.*",
				"import evvotix.commons.validator.BeanValidator",
				"import evvotix.commons.validator.annotation.*",
				"class mvc_orders_body extends Controller {",
				"  @RequestHandler(defaultHandler = true)",
				"  void list() { print 'list' }",
				"  @RequestHandler(view = 'mvc_saved_body')",
				"  Object[] save(@RequestParam(name = 'action', value = 'save') String action, @RequestParam(name = 'id') Long id,",
				"      @RequestBean(name = 'order') Order order) {",
				"    def binding = getDataBinder('order').bindingResult",
				"    def result = new BeanValidator(order).validate()",
				"    if (binding != null || !result.isValid()) {",
				"      setView()",
				"      print 'invalid ' + (binding?.faults*.propertyName ?: []) + ' '",
				"      print result.faults.collect { it.targetName + ': ' + it.message }.join(', ')",
				"      return null",
				"    }",
				"    [id, order.name, order.quantity] as Object[]",
				"  }",
				"  @RequestHandler(alias = 'del')",
				"  void delete(@RequestParam(name = 'id') Long id) { print 'deleted ' + id }",
				"  @RequestHandler(alias = 'admin', privs = 'orders.admin')",
				"  void purge() { print 'purged' }",
				"  @RequestHandler(alias = 'pay', checkRequestToken = true)",
				"  void pay() { print 'paid' }",
				"  @RequestHandler(alias = 'upload')",
				"  void upload(@RequestBean(name = 'doc') Doc doc) { print doc.title + ' ' + doc.file[1] + ' ' + doc.file[2] + ' ' + new String(doc.file[0]) }",
				"  protected void handleException(Exception e) { print 'error ' + e.class.simpleName }",
				"}",
				"class Order {",
				"  @Required(faultMessage = 'name is required') @MaxLength(max = 5L, faultMessage = 'name too long') String name",
				"  Long quantity",
				"}",
				"class Doc { String title; Object[] file }"), false);
	}

	/**
	 * A bare "order=x" has the bean's name but no property path; the expected output is the same
	 * as without it, so it must not disturb binding of order.name and order.quantity.
	 */
	@Test
	public void ignoresParameterNamedLikeTheBean() throws Exception {
		assertEquals("saved 5: Pen x 3", get("action=save&id=5&order=x&order.name=Pen&order.quantity=3"));
	}

	/**
	 * params may be null, as the default-handler case uses; the body is trimmed so surrounding
	 * whitespace does not affect comparisons.
	 */
	private static String get(String params) throws Exception {
		return ServerTestSupport.ok(ServerTestSupport.get(ServerTestSupport.pageUrl(page, params))).trim();
	}

	@Test
	public void dispatchesToHandlersByParameters() throws Exception {
		// With no parameters, only the handler marked defaultHandler runs.
		assertEquals("list", get(null));
		// both handlers match; the one with more required parameters wins, its view gets the results
		assertEquals("saved 5: Pen x 3", get("action=save&id=5&order.name=Pen&order.quantity=3"));
		// rh names a handler by its alias, so delete runs even though action=save is also present.
		assertEquals("deleted 5", get("rh=del&action=save&id=5"));
	}

	@Test
	public void bindsUploadedFile() throws Exception {
		// The multipart body uses the boundary XyZ. The file part binds to doc.file as an array;
		// the page prints [1], [2] and [0], and the expected "a.txt 5 hello" shows file name, byte
		// count (hello is 5 bytes) and content.
		Response response = ServerTestSupport.post(ServerTestSupport.pageUrl(page, "rh=upload"), "multipart/form-data; boundary=XyZ",
				("--XyZ\r\nContent-Disposition: form-data; name=\"doc.title\"\r\n\r\nNotes\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"doc.file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\n"
				+ "hello\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8), null);
		assertEquals(200, response.status);
		assertEquals("Notes a.txt 5 hello", response.body.trim());
	}

	@Test
	public void refusesWithoutPrivilegeOrRequestToken() throws Exception {
		// purge requires the privilege orders.admin, which this request lacks. pay checks the
		// request token, so an arbitrary _UniqueID value is refused.
		assertEquals("error InsufficientPrivilegesException", get("rh=admin"));
		assertEquals("error InvalidRequestTokenException", get("rh=pay&_UniqueID=12345"));
	}

	@Test
	public void reportsInvalidFieldsWithTheirMessages() throws Exception {
		// "Fountain" has 8 characters, over MaxLength 5: binding succeeds, giving an empty fault
		// list, but validation fails. "many" cannot become a Long, so binding reports quantity,
		// and the missing name fails @Required.
		assertEquals("invalid [] name: name too long", get("action=save&id=5&order.name=Fountain&order.quantity=3"));
		assertEquals("invalid [quantity] name: name is required", get("action=save&id=5&order.quantity=many"));
	}
}
