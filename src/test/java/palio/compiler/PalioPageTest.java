/*
 * Publishes Palio-language pages and fetches them through html.run to check their output. The
 * first test runs module calls, embedded Java and a generated link in one page, then follows that
 * link. The second checks the compiler's error text and how an unclosed call is printed. The third
 * runs a page on node2 and expects its security check to refuse access to java.lang.System.
 */
package palio.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.InstanceLifeCycleState;
import palio.Messages;
import palio.PalioServer;
import palio.test.ServerTestSupport;
import palio.test.ServerTestSupport.Response;

/** Palio-language pages (TYPE_ID 1 and 11) through html.run. */
public class PalioPageTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerTestSupport.start();
	}

	@Test
	public void pageCallsModulesWithItsParameters() throws Exception {
		// A plain target page gives the link written by the second page something to lead to.
		long target = ServerTestSupport.addPage("palio_target", 201, "target reached", false);
		long page = ServerTestSupport.addPage("palio_page", 1, "name=$text.toUpper($toString($name));"
				+ "sum=$mth.add($palio.getLongParam(\"a\"), $toLong($b));"
				+ "len=$util.length($text.split($toString($list), \",\"));"
				+ "$if($equals($mth.add($toLong($a), 1), 4), {four;})"
				+ "java=$[ Instance.getCurrent().getWriter().print(Palio.getLongParam(\"b\") * 10); ];"
				+ "link=$page.pageURL($toLong($target))|", false);
		// The parameters feed the page: name goes to toUpper, a and b to the sum, list to a split
		// and target to the link.
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, "name=ala&a=3&b=4&list=x,y,z&target=" + target));
		assertEquals(response.toString(), 200, response.status);
		// Worked values: 3 + 4 gives sum=7, the three comma-separated parts give len=3, a + 1
		// equals 4 so four is printed, and b times 10 gives java=40.
		assertTrue(response.body, response.body.startsWith("name=ALA;sum=7;len=3;four;java=40;link="));
		// the link the page wrote is checksummed and leads to the target page
		Matcher link = Pattern.compile("link=/palio/([^|]*)\\|").matcher(response.body);
		assertTrue(response.body, link.find());
		// The written address escapes & as &amp; for HTML, so it is turned back before the
		// request.
		Response followed = ServerTestSupport.get(link.group(1).replace("&amp;", "&"));
		assertEquals(followed.toString(), "target reached", followed.body.trim());
	}

	@Test
	public void syntaxErrorGivesCompilerError() throws Exception {
		long page = ServerTestSupport.addPage("palio_error", 11, "first line\nok=$text.toUpper(\"x\") bad=$text.toUpper(1,) end", false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		assertEquals(response.toString(), 200, response.status);
		// The error message names the page's body object id as stored in P_PAGES.
		Object object = ServerTestSupport.query("select P_OBJECT_ID_BODY from P_PAGES where ID = ?", page);
		assertTrue(response.body, response.body.contains(Messages.getLabel("Compiler.Error") + object + " (palio_error_body)"
				+ Messages.getLabel("Compiler.InLine") + 2 + Messages.getLabel("Compiler.InColumn") + 27));
		assertTrue(response.body, response.body.contains(Messages.getLabel("Compiler.ArrayElementExpected")));
		// The text before the faulty call is still evaluated (ok=X), and the rest is output as
		// written.
		assertTrue(response.body, response.body.contains("ok=X bad=$text.toUpper(1,) end"));

		// an unterminated call is left as text
		page = ServerTestSupport.addPage("palio_unterminated", 11, "a $text.toUpper(\"x b", false);
		response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		assertEquals(response.toString(), 200, response.status);
		assertTrue(response.body, response.body.endsWith("toUpper(\"x b"));
	}

	@Test
	public void nestedClassesOfJavaCodeAreCheckedOnAStandardInstance() throws Exception {
		long page = ServerTestSupport.addPage("palio_java_nested", 1, "$[ Instance.getCurrent().getWriter().print(new Object() { "
				+ "public String toString() { return System.getProperty(\"java.version\"); } }); ]", false);
		// NO_CHECKSUM lets node2 serve the page by id alone.
		ServerTestSupport.sql("update P_PAGES set NO_CHECKSUM = 'Y' where ID = " + page);
		// node2 (instances/node2.xml) is a STANDARD instance on the same database; it starts once the schema is made
		for (int i = 0; i < 1200 && (PalioServer.getInstance("node2") == null
				|| !PalioServer.getInstance("node2").isStateMinimumAt(InstanceLifeCycleState.RUNNING)); i++)
			Thread.sleep(50);
		// The page is requested on node2, the instance where the nested anonymous class has to be
		// checked.
		Response response = ServerTestSupport.get("html.run?_Instance=node2&_PageID=" + page);
		assertTrue(response.body, response.body.contains("Violation of security restriction: access to class java.lang.System"));
	}
}
