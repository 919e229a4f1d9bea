/*
 * Runs the page language's built-in modules inside freshly stored pages on a server started once
 * for the class, and compares each page's output with the expected text. run gives every page a
 * new name and returns its output, so no call ever reuses a page stored by an earlier one.
 * assertMethodError covers the failure side by checking that the output carries both the localized
 * method-exception label with the method's name and the error message. The mutex and errorAndLog
 * tests also read the instance's own log files under the logger's logs directory. They use these
 * to check what pages wrote and in which order.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.Logger;
import palio.Messages;
import palio.test.ServerTestSupport;

/** The page language's own modules called from Palio pages: Palio (with Mutex), Logic, Mth, Util, Text, Std, Error, Log, El, Cache, EventBus. */
public class CoreModulesTest {

	/**
	 * Runs once before any test, because run, addPage and get all need the shared server to be up.
	 */
	@BeforeClass
	public static void start() throws Exception {
		ServerTestSupport.start();
	}

	/**
	 * Counts pages made by run; it is only touched from the test thread.
	 */
	private static int pages;

	/** The output of a new Palio page with the given body, called with the given parameters. */
	static String run(String body, String params) throws Exception {
		// The counter plus the nano time keeps names apart even when a counter value repeats; the
		// third call gives a name like modules_3_<nanos>.
		return ServerTestSupport.ok(ServerTestSupport.getPage("modules_" + (++pages) + "_" + System.nanoTime(), 1, body, params));
	}

	/** The page shows the exception the module's method threw. */
	static void assertMethodError(String body, String method, String message) throws Exception {
		String out = run(body, null);
		// The whole output is the assertion message, so a failing page shows what it printed.
		assertTrue(out, out.contains(Messages.getLabel("Error.MethodException") + method) && out.contains(message));
	}

	@Test
	public void palio() throws Exception {
		// With list=x,y the split gives [x][y]; the code parameter decodes to $text.toUpper("ala")
		// and runs to ALA; "1 234,5" with a space grouping and comma decimal gives 1234.5; the '+'
		// in d decodes to a space, and the leap day 2024-02-29 10:30 comes back as 29.02.2024
		// 10:30.
		assertEquals("[x][y]|ALA|1234.5|29.02.2024 10:30|locked", run("$for(\"i\", $text.split($toString($list), \",\"), {[$i]})"
				+ "|$palio.executeToBuffer($toString($code))|$palio.toBigDecimal(\"1 234,5\", \" \", \",\")"
				+ "|$toString($toDate($toString($d), \"yyyy-MM-dd HH:mm\"), \"dd.MM.yyyy HH:mm\")|$palio.executeSynchronized($list, {locked})",
				"list=x,y&code=%24text.toUpper(%22ala%22)&d=2024-02-29+10:30"));
		// Invoking a method that String lacks with no argument types fails in reflection; the
		// message names java.lang.String.nosuch().
		assertMethodError("$palio.invoke(\"x\", \"nosuch\", [], [])", "palio.invoke", "NoSuchMethodException: java.lang.String.nosuch()");
	}

	@Test
	public void mutex() throws Exception {
		// two requests with the same key: the second enters only when the first has left
		long page = ServerTestSupport.addPage("mutex", 1, "$palio.executeSynchronized($key, {$log.info(\"mutex\", \"in\")"
				+ "$palio.sleepMillis(300)$log.info(\"mutex\", \"out\")})done", false);
		// Both requests use this one URL, so both lock the same key k1.
		String url = ServerTestSupport.pageUrl(page, "key=k1");
		// The second request runs on its own thread; a checked exception is wrapped because a
		// Runnable cannot throw one.
		Thread other = new Thread(() -> {
			try {
				ServerTestSupport.get(url);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		other.start();
		// join waits for the other request, so both log entries exist before the file is read.
		assertEquals("done", ServerTestSupport.get(url).body);
		other.join();
		String log = new String(Files.readAllBytes(new File(Logger.getLogsDirectory(), ServerTestSupport.INSTANCE + "/mutex.log").toPath()), "UTF-8");
		// Stripping everything up to " - " on each line leaves only the messages; an overlap would
		// give "in in out out" instead of two full in/out pairs.
		assertTrue(log, log.replaceAll("(?m)^.* - ", "").replace("\n", " ").equals("in out in out "));
	}

	@Test
	public void logic() throws Exception {
		// x=12, s=be: 12 is not 1, so and(true, true) is true; xor of [true, true, false] is
		// false; 12 & 10 is 1100 & 1010 = 8; 12 ^ 10 = 6; "a" < "be"; 2.5 >= 12 is false; BE
		// equals be ignoring case.
		assertEquals("true|false|8|6|true|false|true", run("$logic.and(true, $logic.not($equals($toLong($x), 1)))|$logic.xor([true, true, false])"
				+ "|$logic.bitwiseAnd($toLong($x), 10)|$logic.bitwiseXor($toLong($x), 10)|$lesser(\"a\", $toString($s))|$biggerOrEquals(2.5, $toLong($x))"
				+ "|$logic.equalsIgnoreCase(\"BE\", $toString($s))", "x=12&s=be"));
		// The string element cannot be cast to Boolean, and the ClassCastException text reaches
		// the page.
		assertMethodError("$logic.and([true, \"x\"])", "logic.and", "java.lang.String cannot be cast to class java.lang.Boolean");
	}

	@Test
	public void mth() throws Exception {
		// a=7: 7/2 = 3.5, 2^7 = 128, 2.5 rounds to 3, 7 mod 5 = 2, sqrt(2.25) = 1.5, and
		// generateInt(7) falls in 0..6.
		String out = run("$mth.divide($toLong($a), 2)|$mth.pow(2, $toLong($a))|$mth.round(2.5)|$mth.remainder($toLong($a), 5)|$mth.sqrt(2.25)"
				+ "|$mth.getGeneratorName()|$mth.generateInt($toLong($a))", "a=7");
		// no Quantis card: the software generator
		assertTrue(out, out.matches("3\\.5\\|128\\|3\\|2\\|1\\.5\\|MZT\\|[0-6]"));
		// A negative bound is rejected with the generator's own message.
		assertMethodError("$mth.generateInt(-5)", "mth.generateInt", "n must be positive");
	}

	@Test
	public void util() throws Exception {
		// Three split items; "Ala ma" (the '+' decodes to a space) in base64 is QWxhIG1h;
		// urlEncode writes the space as %20, not '+'; 12.50 is spelled in Polish words; the map
		// pairs k1 with v1 and k2 with v2, so k2 gives v2.
		assertEquals("3|QWxhIG1h|Ala%20ma|dwanaście złotych, pięćdziesiąt groszy|v2", run("$util.length($text.split($toString($l), \",\"))"
				+ "|$util.base64($toBytes($toString($s)))|$util.urlEncode($toString($s))|$util.formatMoneyAmountUsingWords_PL($toBigDecimal($toString($m)))"
				+ "|$util.get($util.createMap([k1, k2], [v1, v2]), $toString($k))", "l=a,b,c&s=Ala+ma&m=12.50&k=k2"));
		// A two-element list has no index 5, so subList fails with the list's
		// IndexOutOfBoundsException.
		assertMethodError("$util.subList($util.asList([a, b]), 1, 5)", "util.subList", "IndexOutOfBoundsException: toIndex = 5");
	}

	@Test
	public void text() throws Exception {
		// s=a1b22c: each run of digits becomes #, giving a#b#c; subString(1, 3) takes the
		// characters at 1 and 2 ("bc"); format fills {0} and {1} from the list.
		assertEquals("a#b#c|x-y-z|Ala Ma Kota|bc|&lt;b&gt;|1+2", run("$text.replaceRegex($toString($s), \"[0-9]+\", \"#\")"
				+ "|$text.join($text.split(\"x,y,z\", \",\"), \"-\")|$text.toInitCap(\"ala ma kota\")|$text.subString(\"abcdef\", 1, 3)"
				+ "|$text.escapeHtml(\"<b>\")|$text.format(\"{0}+{1}\", [1, 2])", "s=a1b22c"));
		// "[" opens a character class that never closes, so compiling the pattern fails.
		assertMethodError("$text.replaceRegex(\"a\", \"[\", \"b\")", "text.replaceRegex", "Unclosed character class");
		// a blank line between paragraphs stays when the text is wrapped
		assertEquals("[aaaa/bbbb//cc]", run("[$text.replace($text.wrap(\"aaaa bbbb\\n\\ncc\", 5), \"\\n\", \"/\")]", null));
	}

	/**
	 * The timeout turns a replace that never ends on an empty search string into a failure instead
	 * of a hang.
	 */
	@Test(timeout = 60000)
	public void textReplaceWithEmptySearchString() throws Exception {
		// With nothing to search for, both replace and replaceLoop must return the input
		// unchanged.
		assertEquals("abc|abc", run("$text.replace(\"abc\", \"\", \"x\")|$text.replaceLoop(\"abc\", \"\", \"x\")", null));
	}

	@Test
	public void std() throws Exception {
		// @d holds 2024-05-03; std.date prints it in English by default and in Polish with "pl";
		// the sunrise for 21.0, 52.14 on 2024-06-21, formatted in Europe/Warsaw time, is 04:14.
		assertEquals("Friday, 3 May 2024|piątek, 3 maja 2024|Aleksandra, Marii|04:14", run("$=(@d, $toDate($toString($d), \"yyyy-MM-dd\"))"
				+ "$std.date($@d)|$std.date($@d, \"pl\")|$std.nameDay($@d)"
				+ "|$toString($std.sunrise(21.0, 52.14, $toDate(\"2024-06-21\", \"yyyy-MM-dd\"), \"Europe/Warsaw\"), \"HH:mm\", \"pl\", \"Europe/Warsaw\")",
				"d=2024-05-03"));
		// Passing the string "today" where a date is wanted makes the call itself fail, reported
		// under the method-invocation label with std.nameDay.
		String out = run("$std.nameDay(\"today\")", null);
		assertTrue(out, out.contains(Messages.getLabel("Compiler.MethodInvocation") + " std.nameDay"));
	}

	@Test
	public void errorAndLog() throws Exception {
		// $try catches the thrown error, and its handler reads the message boom! and the type
		// PalioException; the page then logs "hello Ola" to pagelog.
		assertEquals("msg=boom! type=PalioException|logged", run("$try({$error.throwError($toString($m))}, {msg=$error.getMessage() type=$error.getType()})"
				+ "|$log.info(\"pagelog\", $text.add(\"hello \", $toString($who)))logged", "m=boom!&who=Ola"));
		// the instance's own log file
		String log = new String(Files.readAllBytes(new File(Logger.getLogsDirectory(), ServerTestSupport.INSTANCE + "/pagelog.log").toPath()), "UTF-8");
		assertTrue(log, log.contains("INFO  test.pagelog - hello Ola"));
		// Uncaught, the same error shows up as a method exception carrying its text.
		assertMethodError("$error.throwError(\"page failed\")", "error.throwError", "page failed");
		// a database error thrown by a method called through $palio.invoke still gives its code (PostgreSQL's is 0)
		ServerTestSupport.addPage("error_sql_module", 101, "palio.Groovy.module('sql')", false);
		// The module object is invoked reflectively with one String parameter; the failing query's
		// code must survive that wrapping for $error.getCode to read it.
		String out = run("$palio.invoke($palio.object(\"error_sql_module_body\"), \"read\", [\"java.lang.String\"], [\"select * from NO_SUCH_TABLE\"])"
				+ "[code=$error.getCode()]", null);
		assertTrue(out, out.contains("[code=0]"));
	}

	@Test
	public void el() throws Exception {
		// a=5: @x is 5 and y is 7, so x + y = 12 and y * 2 = 14; el.set writes "5!" into key k of
		// the empty map m, and el.get reads it back.
		assertEquals("12|14|5!", run("$=(@x, $toLong($a))$=(\"y\", 7)$#{x + y}|$el.get(\"${y * 2}\")"
				+ "|$=(\"m\", $util.emptyMap())$el.set(\"${m.k}\", $text.add($a, \"!\"))$el.get(\"${m.k}\")", "a=5"));
		// The incomplete expression "1 +" fails to parse.
		assertMethodError("$el.get(\"${1 +}\")", "el.get", "Error parsing '${1 +}'");
	}

	@Test
	public void cache() throws Exception {
		// The fast cache returns val and holds 1 element, the simple cache finds key 1, and the
		// volume cache created with 2 still counts 2 after three puts.
		assertEquals("val|1|true|2", run("$cache.createFastCache(\"c1\")$cache.put(\"c1\", \"k\", $v)$cache.get(\"c1\", \"k\")|$cache.getElementCount(\"c1\")"
				+ "|$cache.createSimpleCache(\"c2\")$cache.put(\"c2\", 1, 2)$cache.containsKey(\"c2\", 1)"
				+ "|$cache.createVolumeCache(\"c3\", 2)$cache.put(\"c3\", 1, 1)$cache.put(\"c3\", 2, 2)$cache.put(\"c3\", 3, 3)$cache.getElementCount(\"c3\")",
				"v=val"));
		// BOGUS is not a known cache type, so createCache fails with an IllegalArgumentException
		// naming it.
		assertMethodError("$cache.createCache(\"c9\", \"BOGUS\", [])", "cache.createCache", "IllegalArgumentException: BOGUS");
	}

	@Test
	public void eventBus() throws Exception {
		// a listener written in Groovy (class EvListener_body) keeps the last event in a cache
		ServerTestSupport.addPage("EvListener", 101, "class EvListener_body implements palio.util.events.EventListener { void invoke(Object event) {"
				+ " def c = palio.Groovy.module('cache'); c.createSimpleCache('events'); c.put('events', 'last', 'got ' + event) } }", false);
		// The listener subscribes to String events; "hi Ola" reaches it, while publishing the
		// Integer 5 does not overwrite "last". Reading the cache straight after publish relies on
		// the listener having run by then.
		assertEquals("got hi Ola", run("$eventbus.subscribe(\"EvListener_body\", \"java.lang.String\")$eventbus.publish($text.add(\"hi \", $who))"
				+ "$eventbus.publish(5)$cache.get(\"events\", \"last\")", "who=Ola"));
		// An unknown listener class fails when it is loaded.
		assertMethodError("$eventbus.subscribe(\"NoSuchListener\", \"java.lang.String\")", "eventbus.subscribe", "ClassNotFoundException: NoSuchListener");
	}
}
