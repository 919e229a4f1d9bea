/*
 * Adds a page whose body contains a phrase and searches object sources for it. The boolean selects
 * case sensitivity: matching case is found, any case is found when it is false, and a sensitive
 * search in the wrong case gives null.
 */
package palio.designer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import palio.test.ServerTestSupport;

import pl.com.torn.evvotix.portal.search.SearchService;

/** /designer/search: objects whose source contains a text. */
public class SearchServiceTest {

	@Test
	public void searchObjects() throws Exception {
		SearchService search = DesignerClient.service(SearchService.class, "search", DesignerClient.LOGIN, DesignerClient.start());
		long page = ServerTestSupport.addPage("ws_search", 201, "a Needle in it", false);
		assertArrayEquals(new Long[] {page - 1}, search.searchObjects("Needle in", true));
		assertArrayEquals(new Long[] {page - 1}, search.searchObjects("needle IN", false));
		assertNull(search.searchObjects("needle in", true));
	}
}
