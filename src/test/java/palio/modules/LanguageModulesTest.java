/*
 * Exercises the two translation modules through page code run by CoreModulesTest.run, after
 * inserting languages and strings straight into their tables. For the Lang module it checks
 * per-language $#(key) lookup with {0} placeholders and a translation added by a page. For the
 * older Language module it checks IDs, texts and renaming. Both tests end with a bad argument that
 * must produce a method error naming the method and a word of the message, checked by
 * CoreModulesTest.assertMethodError.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static palio.modules.CoreModulesTest.assertMethodError;
import static palio.modules.CoreModulesTest.run;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.test.ServerTestSupport;

/** Translations: the Lang module (P_LANG* tables, $#(key)) and the old Language module (LANGUAGES, TEXTS). */
public class LanguageModulesTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerTestSupport.start();
	}

	@Test
	public void lang() throws Exception {
		ServerTestSupport.sql("insert into P_LANGS (ID, CODE, NAME, STATUS) values (901, 'pl', 'Polski', 'Y'), (902, 'en', 'English', 'Y')",
				"insert into P_LANG_STRINGS (ID, LANG_ID, NAME, VALUE) values (901, 901, 'hello', 'Dzień dobry {0}'), (902, 902, 'hello', 'Hello {0}')");
		String page = "$lang.setLanguage($toString($l))$#(\"hello\", [$who])|$#(\"bye\")|$lang.getLanguage()";
		// The [$who] list fills {0}. A key with no string in the chosen language comes back as
		// language code, '##' and key, e.g. pl##bye.
		assertEquals("Dzień dobry Ola|pl##bye|pl", run(page, "l=pl&who=Ola"));
		assertEquals("Hello Ann|en##bye|en", run(page, "l=en&who=Ann"));
		// a translation added by a page
		assertEquals("Do widzenia", run("$lang.setTranslation(\"bye\", $toString($l), \"\", $toString($v))$lang.setLanguage($toString($l))$#(\"bye\")",
				"l=pl&v=Do+widzenia"));
		// The translation set by the page must exist as a P_LANG_STRINGS row joined to the pl
		// language.
		assertEquals("Do widzenia", ServerTestSupport.query("select max(s.VALUE) from P_LANG_STRINGS s join P_LANGS l on l.ID = s.LANG_ID where s.NAME = 'bye' and l.CODE = 'pl'"));
		assertMethodError("$lang.setTranslation(\"bye\", $toString($none), \"\", \"x\")", "lang.setTranslation", "languageCode");
	}

	@Test
	public void language() throws Exception {
		ServerTestSupport.script("language");
		ServerTestSupport.sql("insert into LANGUAGES values (1, 'Polski'), (2, 'English')", "insert into TEXTS values (1, 10, 1, 'Witaj', null), (2, 10, 2, 'Welcome', null)");
		// The ID of 'English' is 2, and text 10 in the language named by l (Polski, ID 1) is its
		// Polish row. changeLanguageName renames language 2 before getLanguageName reads the new
		// name back.
		assertEquals("2|Witaj|Polski|Angielski", run("$language.getLanguageId(\"English\")|$language.getText(10, $language.getLanguageId($toString($l)))"
				+ "|$language.getLanguageName(1)|$language.changeLanguageName(2, $toString($n))$language.getLanguageName(2)", "l=Polski&n=Angielski"));
		// removeLanguage given a name where a number is expected must fail with a message
		// mentioning 'numeric'.
		assertMethodError("$language.removeLanguage(\"Klingon\")", "language.removeLanguage", "numeric");
	}
}
