/*
 * Counts and generates uppercase ASCII letters: getPattern gives [A-Z], charsNumber records the
 * set size, and generateCharacter draws a random letter from getRandom().
 */
package palio.modules.usersecurity.constraints;

import java.util.regex.Pattern;

/**
 * Ograniczenie ograniczaj\u0105ce ilo\u015b\u0107 znak\u00f3w, kt\u00f3re
 * s\u0105 warto\u015bciami od <code>(char)65</code> (\u2018<code>A</code>\u2019) do <code>(char)90</code> (\u2018<code>Z</code>\u2019)
 * <p/>
 * <code>/[A-Z]/</code>
 */
public class UserSecurityUppercaseCountConstraint extends UserSecurityCountConstraint {
    public UserSecurityUppercaseCountConstraint(Long min, Long max) {
        super(min, max);
    }

    protected static final Pattern uppercasePattern = Pattern.compile("[A-Z]");
    /**
     * Summed into the letter constraint and the special-or-uppercase constraint.
     */
    protected static final int charsNumber = 26;

    public Pattern getPattern() {
        return uppercasePattern;
    }

    protected Character generateCharacter() {
        int lo = 65;
        int hi = 90;
        // nextInt(26) yields 0..25, plus 65 gives 65..90, so 0 becomes 'A' and 25 becomes 'Z'.
        int rndNum = getRandom().nextInt(hi - lo + 1) + lo;
        return new Character((char)rndNum);
    }
}
