/*
 * Feeds known SQL and XSS injection strings to AttackDetection and asserts each one is flagged. It
 * then feeds ordinary text and asserts none is flagged; that text holds apostrophes, angle
 * brackets, SQL keywords and punctuation. Log output is redirected once for the whole class to a
 * JUnit temporary folder.
 */
package palio.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import palio.Logger;

/**
 * Runs SQL and XSS attack detection (the generated SqlAttackRule / XssAttackRule lexers) on attacks and ordinary values.
 */
public class AttackDetectionTest {

    @ClassRule
    public static final TemporaryFolder LOGS = new TemporaryFolder();

    @BeforeClass
    public static void logToTemporaryFolder() {
        Logger.setLogsDirectory(LOGS.getRoot()); // detected attacks go to attacks.log
    }

    @Test
    public void detectsSqlInjection() {
        // Each input doubles as the assertion message, so a failure names the string that was not
        // detected.
        final String[] attacks = {"' or '1'='1", "admin' OR 1=1--", "x') or ('a'='a", "admin'--", "1; DROP TABLE users",
                "' UNION SELECT login, password FROM users", "5 or 1=1", "'; exec xp_cmdshell 'dir'"};
        for (final String attack : attacks) {
            assertTrue(attack, AttackDetection.detectSqlInjection(attack, "select * from users where login = ?", null));
        }
        // These look close to attacks: names with apostrophes, quoted words joined by "or", and
        // prose holding select, drop and a semicolon. The empty string is included as well.
        final String[] values = {"", "O'Brien", "John O'Neil and Mary O'Hara", "the 'best' or worst", "jan.kowalski@example.com",
                "2023-05-17", "12.50", "Please select a time; we update it later.", "I'd like to select and drop some."};
        for (final String value : values) {
            assertFalse(value, AttackDetection.detectSqlInjection(value, "select * from users where login = ?", null));
        }
    }

    @Test
    public void detectsXssInjection() {
        final String[] attacks = {"<script>alert(1)</script>", "\"><SCRIPT SRC=//x.example/x.js>", "<img src=x onerror=alert(1)>",
                "<svg/onload=alert(1)>", "<a href=\"javascript:alert(1)\">x</a>", "<iframe src=//x.example>",
                "\" onmouseover=\"alert(1)", "<div style=\"width: expression(alert(1))\">"};
        for (final String attack : attacks) {
            assertTrue(attack, AttackDetection.detectXssInjection(attack, "name", null));
        }
        // Plain HTML such as a b tag, bare comparison signs and words that only contain "script"
        // must not count as XSS.
        final String[] values = {"", "user<b>bzzz</b>", "a < b and c > d", "Tom & Jerry", "O'Brien", "jan.kowalski@example.com",
                "I'm online: see you on Monday", "The scripting language Java is nice"};
        for (final String value : values) {
            assertFalse(value, AttackDetection.detectXssInjection(value, "name", null));
        }
    }

}
