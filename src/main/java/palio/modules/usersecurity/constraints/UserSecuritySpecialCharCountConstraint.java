/*
 * Counts and generates a fixed set of 25 punctuation symbols. The regex class and the special
 * array list the same symbols. The regex serves matching; the array serves generation and sizes
 * charsNumber.
 */
package palio.modules.usersecurity.constraints;

import java.util.regex.Pattern;

/**
 * Ograniczenie ograniczaj\u0105ce ilo\u015b\u0107 znak\u00f3w specjalnych:
 * <code>! @ # $ % ^ &amp; * ( ) [ ] { } &lt; &gt; _ - + = , . ? ; :</code>
 */
public class UserSecuritySpecialCharCountConstraint extends UserSecurityCountConstraint {
    public UserSecuritySpecialCharCountConstraint(Long min, Long max) {
        super(min, max);
    }

    /**
     * Each symbol is backslash-escaped inside the class, so ^, -, [ and ] are taken literally
     * rather than as class syntax.
     */
    protected static final Pattern specialCharPattern = Pattern.compile("[\\!\\@\\#\\$\\%\\^\\&\\*\\(\\)\\[\\]\\{\\}\\<\\>\\_\\-\\+\\=\\,\\.\\?\\;\\:]");

    public Pattern getPattern() {
        return specialCharPattern;
    }

    /**
     * Has to stay in step with specialCharPattern, or generated characters will not be counted by
     * it.
     */
    private static int[] special = {'!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '[', ']', '{', '}', '<', '>', '_', '-', '+', '=', ',', '.', '?', ';', ':'};
    protected static final int charsNumber = UserSecuritySpecialCharCountConstraint.special.length;

    protected Character generateCharacter() {
        // nextInt(25) picks an index 0..24; index 0 gives '!' and index 24 gives ':'.
        return new Character((char)special[getRandom().nextInt(special.length)]);
    }
}
