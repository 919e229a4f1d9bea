/*
 * Starts the shared test server and adds one Groovy page. The page builds a five-item dictionary,
 * prints its drop-list entries as value=name, and prints two lookups; the test fetches the page
 * and compares the trimmed body.
 */
package evvotix;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.test.ServerTestSupport;
import palio.test.ServerTestSupport.Response;

/** evvotix.commons.dict: a Groovy page fills a drop list from a dictionary's active items, sorted by name. */
public class DictionaryTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerTestSupport.start();
	}

	@Test
	public void activeItemsSortedForDropList() throws Exception {
		long page = ServerTestSupport.addPage("dict_colours", 101, String.join("\n",
				"import evvotix.commons.dict.model.*",
				"import evvotix.commons.dict.util.DictUtils",
				"def f = new ItemFactory()",
				"def d = new Dictionary(name: 'colours', items: [f.getItem('red', 1, true, null, null),",
				"  f.getItem('Blue', 2, null, null, null), f.getItem('green', 3, false, null, null),",
				"  f.getItem('amber', 4, true, null, new Date(0)), f.getItem('cyan', 5, true, new Date() + 1, null)])",
				"print DictUtils.getActiveItemsForDropList(d, DictUtils.DIPLAY_NAME_COMPARATOR_ASC).collect { it.join('=') }.join(',')",
				"print ' ' + d.containsValue(3) + ' ' + d.getItemsByName('red')[0].value"), false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		assertEquals(response.toString(), 200, response.status);
		// Only red (flag true) and Blue (flag null) survive. green has flag false, and amber and
		// cyan carry the dates new Date(0) and tomorrow. Sorting by name ascending puts Blue
		// first. containsValue(3) is still true for the inactive green item.
		assertEquals("2=Blue,1=red true 1", response.body.trim());
	}
}
