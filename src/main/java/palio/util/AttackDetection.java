/*
 * Checks request parameter values for SQL-injection and XSS patterns by running an ANTLR lexer
 * over each value and testing whether its first token has the lexer's ATTACK type. The public
 * detect methods take either a Current, whose page, instance, request and session are read
 * null-safely, or those parts passed directly. Both forms return false for empty values and, on a
 * hit, call a shared logging routine. That routine posts a short warning to the instance's user
 * information, or to the server-wide messages when there is no instance, then writes a detailed
 * line to the "attacks" logger.
 */
package palio.util;

import javax.servlet.http.HttpServletRequest;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.Lexer;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.PalioServer;
import palio.pelements.PSession;
import palio.util.attack.detection.SqlAttackRule;
import palio.util.attack.detection.XssAttackRule;

import pl.com.torn.evvotix.stream.SystemErrorSilenceDispatcher;
import pl.com.torn.evvotix.stream.SystemOutputSilenceDispatcher;

import torn.omea.utils.JavaUtils;

public final class AttackDetection {

    /**
     * Created lazily by getInstance; the class has no instance fields and every detection method
     * is static, so the object holds no state.
     */
    private static AttackDetection instance = null;

    private AttackDetection() {

    }

    public static AttackDetection getInstance() {
        if (instance == null) {
            instance = new AttackDetection();
        }
        return instance;
    }

    /**
     * Shared by every SQL check: made silent before the lexer runs and verbose again afterward.
     */
    private static final SystemErrorSilenceDispatcher SESAD = new SystemErrorSilenceDispatcher();

    private static final SystemOutputSilenceDispatcher SOSAD = new SystemOutputSilenceDispatcher();

    private static boolean detectSqlInjectionPatternWithoutErrorInfo(final String parameter) {
        boolean status = false;
        // Both are silenced before lexing, and the finally block restores them even when the lexer
        // throws, so output is not left silenced after a failed check.
        SESAD.makeSilent();
        SOSAD.makeSilent();
        try {
            status = detectSqlInjectionPattern(parameter);
        } finally {
            SESAD.makeVerbose();
            SOSAD.makeVerbose();
        }
        return status;
    }

    private static boolean detectSqlInjectionPattern(final String parameter) {
        try {
            final Lexer sqlPattern = new SqlAttackRule();
            // Lowercasing means the lexer rules only need to match lowercase keywords: "UNION
            // SELECT" is seen as "union select".
            sqlPattern.setCharStream(new ANTLRStringStream(parameter.toLowerCase()));
            // Only the first token is examined, so the verdict depends on what the lexer matches
            // from the start of the value. Any RuntimeException from the lexer is logged and
            // counts as no attack.
            return sqlPattern.nextToken().getType() == SqlAttackRule.ATTACK;
        } catch (final RuntimeException e) {
            Logger.warn("Exception during detection of SQL injection for " + parameter, e);
            return false;
        }
    }

    public static boolean detectSqlInjection(final String parameter, final String query, final Current current) {
        // A null or empty value is never lexed or logged and counts as no attack.
        if (JavaUtils.isEmpty(parameter)) {
            return false;
        }
        final boolean detected = detectSqlInjectionPatternWithoutErrorInfo(parameter);
        if (detected) {
            // Each value drawn from current becomes null when current is null; the logging routine
            // then skips those fields.
            logSqlAttack(parameter, query, current != null ? current.getPageCode() : null,
                    current != null ? current.getInstance() : null,
                    current != null ? current.getRequest() : null,
                    current != null ? current.getSession() : null);
        }
        return detected;
    }

    public static boolean detectSqlInjection(final String parameter, final String query, final Object page, final Instance instance, final HttpServletRequest request, final PSession session) {
        if (JavaUtils.isEmpty(parameter)) {
            return false;
        }
        final boolean detected = detectSqlInjectionPatternWithoutErrorInfo(parameter);
        if (detected) {
            logSqlAttack(parameter, query, page, instance, request, session);
        }
        return detected;
    }

    private static boolean detectXssInjectionPattern(final String input) {
        try {
            final Lexer xssPattern = new XssAttackRule();
            // Unlike the SQL check, the input is not lowercased and system output is not silenced.
            xssPattern.setCharStream(new ANTLRStringStream(input));
            return xssPattern.nextToken().getType() == XssAttackRule.ATTACK;
        } catch (final RuntimeException e) {
            Logger.warn("Exception during detection of XSS injection", e);
            return false;
        }
    }

    public static boolean detectXssInjection(final String parameterValue, final String parameterName, final Current current) {
        if (JavaUtils.isEmpty(parameterValue)) {
            return false;
        }
        final boolean detected = detectXssInjectionPattern(parameterValue);
        if (detected) {
            logXssAttack(parameterValue, parameterName,
                    current != null ? current.getPageCode() : null,
                    current != null ? current.getInstance() : null,
                    current != null ? current.getRequest() : null,
                    current != null ? current.getSession() : null);
        }
        return detected;
    }

    public static boolean detectXssInjection(final String parameterValue, final String parameterName, final Object page, final Instance instance, final HttpServletRequest request, final PSession session) {
        if (JavaUtils.isEmpty(parameterValue)) {
            return false;
        }
        final boolean detected = detectXssInjectionPattern(parameterValue);
        if (detected) {
            logXssAttack(parameterValue, parameterName, page, instance, request, session);
        }
        return detected;
    }

    private static void logSqlAttack(final String parameter, final String query, final Object page, final Instance instance, final HttpServletRequest request, final PSession session) {
        final StringBuilder builder = new StringBuilder(256);
        builder.append("Detected possible SQL injection attack. See attacks.log for further details.");
        // The short user-facing warning goes to the per-instance user information looked up by
        // instance name, or to the server-wide messages when there is no instance; the details go
        // only to the attacks log.
        if (instance != null) {
            Instance.userInformation.get(instance.getName()).addWarning(builder.toString());
        } else {
            PalioServer.userMessages.addWarning(builder.toString());
        }
        // The builder is cleared and reused for the detailed log line.
        builder.setLength(0);
        builder.append("Possible SQL injection: ");
        append(builder, false, "parameter", parameter);
        append(builder, true, "page", page != null ? page.toString() : null);
        append(builder, true, "ip", request != null ? request.getRemoteAddr() : null);
        append(builder, true, "user", session != null ? session.getUserName() : null);
        append(builder, true, "session", session != null ? session.getID().toString() : null);
        append(builder, true, "query", query);
        // The instance may be null here, as it is when detection is called without a Current.
        Logger.getLogger(instance, "attacks").warn(builder.toString());
    }

    private static void logXssAttack(final String parameterValue, final String parameterName, final Object page, final Instance instance, final HttpServletRequest request, final PSession session) {
        final StringBuilder builder = new StringBuilder(256);
        builder.append("Detected possible XSS injection attack. See attacks.log for further details.");
        if (instance != null) {
            // Same routing as the SQL case: per-instance warnings when an instance is known,
            // server-wide messages otherwise.
            Instance.userInformation.get(instance.getName()).addWarning(builder.toString());
        } else {
            PalioServer.userMessages.addWarning(builder.toString());
        }
        builder.setLength(0);
        builder.append("Possible XSS injection: ");
        append(builder, false, "parameterValue", parameterValue);
        append(builder, true, "parameterName", parameterName);
        append(builder, true, "page", page != null ? page.toString() : null);
        append(builder, true, "ip", request != null ? request.getRemoteAddr() : null);
        append(builder, true, "user", session != null ? session.getUserName() : null);
        append(builder, true, "session", session != null ? session.getID().toString() : null);
        Logger.getLogger(instance, "attacks").warn(builder.toString());
    }

    /**
     * Null or empty values are dropped entirely, so absent fields leave neither a name nor a
     * separator in the log line.
     */
    private static void append(final StringBuilder builder, final boolean putComma, final String name, final String value) {
        if (JavaUtils.isEmpty(value)) {
            return;
        }
        if (putComma) {
            builder.append(", ");
        }
        builder.append(name).append(" = (").append(value).append(")");
    }


    /**
     * Runs sample inputs to the console with no Current, so the logged lines carry no page, ip,
     * user or session.
     */
    public static void main(String[] args) {
        // Each vararg is checked on its own, so "user" and the injection string give separate
        // results.
        AttackDetection.testSQL("user", "user' or 1=1 union select * from users where username like '%'; drop table P_OBJECTS");

        AttackDetection.testSQL("user' and 1=1 union select * from users where username like '%'; drop table P_OBJECTS");

        AttackDetection.testSQL("user' union select * from users where username like '%'; drop table P_OBJECTS");

        // case of detecting prepended sql attack, but parsing error because of eof in middle of token
        AttackDetection.testSQL("' or");

        AttackDetection.testXSS("user", "user<b>bzzz</b>");
    }

    private static void testSQL(final String... input) {
        for (final String text : input) {
            // The fixed query text appears only in the attacks log line; it plays no part in the
            // detection.
            System.out.println("Detection of SQL injection for input: " + text + " (" + (AttackDetection.detectSqlInjection(text, "select * from users", null) ? "Possible attack detected !!!" : "No attack") + ")");
        }

    }

    private static void testXSS(final String... input) {
        for (final String text : input) {
            // The parameter name is null, so it is left out of the logged line.
            System.out.println("Detection of XSS injection for input: " + text + " (" + (AttackDetection.detectXssInjection(text, null, null) ? "Possible attack detected !!!" : "No attack") + ")");
        }

    }

}
