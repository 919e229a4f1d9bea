/*
 * Starts the shared server once and checks over HTTP that the start built the database schema,
 * that static and Groovy pages render through html.run, and which status codes a bad page,
 * instance or checksum gets.
 */
package html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.test.ServerTestSupport;
import palio.test.ServerTestSupport.Response;

/** The start and html.run: schema on an empty database, static and Groovy pages, errors. */
public class RunTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerTestSupport.start();
	}

	@Test
	public void startCreatesSchemaInEmptyDatabase() throws Exception {
		// A non-null result from each query shows the start created P_CONFIG with a VERSION row
		// and the DS_USERS table.
		assertNotNull(ServerTestSupport.query("select VALUE from P_CONFIG where NAME = 'VERSION'"));
		assertNotNull(ServerTestSupport.query("select count(*) from DS_USERS"));
	}

	@Test
	public void staticPage() throws Exception {
		// The static page's body must come back exactly as stored, apart from surrounding
		// whitespace.
		long page = ServerTestSupport.addPage("static_page", 201, "<p>plain text</p>", false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		assertEquals(response.toString(), 200, response.status);
		assertEquals("<p>plain text</p>", response.body.trim());
	}

	@Test
	public void groovyPage() throws Exception {
		long page = ServerTestSupport.addPage("groovy_page", 101, "print 'sum=' + (2 + 3)", false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		assertEquals(response.toString(), 200, response.status);
		// Checked with contains rather than equals, so extra output around the printed text is
		// allowed.
		assertTrue(response.body, response.body.contains("sum=5"));
	}

	@Test
	public void unknownPageOrInstanceOrChecksum() throws Exception {
		// An ID never added and an unknown instance both give 404. An existing page with a wrong
		// _CheckSum gives 400, a request error rather than a missing page.
		assertEquals(404, ServerTestSupport.get(ServerTestSupport.pageUrl(987654, null)).status);
		assertEquals(404, ServerTestSupport.get("html.run?_Instance=nosuch").status);
		long page = ServerTestSupport.addPage("checked_page", 201, "x", false);
		assertEquals(400, ServerTestSupport.get("html.run?_Instance=test&_PageID=" + page + "&_CheckSum=1").status);
	}

	@Test
	public void checksumOfLinkWithAnchorOrEncodedHash() throws Exception {
		long page = ServerTestSupport.addPage("anchor_page", 201, "anchored", false);
		// pageUrl signs the query; a "#top" fragment and an encoded %23 must both still pass the
		// checksum check.
		assertEquals(200, ServerTestSupport.get(ServerTestSupport.pageUrl(page, "a=1#top")).status);
		assertEquals(200, ServerTestSupport.get(ServerTestSupport.pageUrl(page, "q=C%23")).status);
	}
}
