/*
 * Counts and generates lowercase ASCII letters: getPattern gives [a-z], charsNumber records the
 * set size, and generateCharacter draws a random letter from getRandom().
 */
package palio.modules.usersecurity.constraints;

import java.util.regex.Pattern;

/**
 * Ograniczenie ograniczaj\u0105ce ilo\u015b\u0107 znak\u00f3w, kt\u00f3re
 * s\u0105 warto\u015bciami od <code>(char)97</code> (\u2018<code>a</code>\u2019) do <code>(char)122</code> (\u2018<code>z</code>\u2019)
 * <p/>
 * <code>/[a-z]/</code>
 */

public class UserSecurityLowercaseCountConstraint extends UserSecurityCountConstraint {
    public UserSecurityLowercaseCountConstraint(Long min, Long max) {
        super(min, max);
    }

    protected static final Pattern lowercasePattern = Pattern.compile("[a-z]");
    /**
     * Summed into the letter constraint's charsNumber.
     */
    protected static final int charsNumber = 26;

    public Pattern getPattern() {
        return lowercasePattern;
    }

    protected Character generateCharacter() {
        int lo = 97;
        int hi = 122;
        // nextInt(26) yields 0..25, plus 97 gives 97..122, so 0 becomes 'a' and 25 becomes 'z'.
        int rndNum = getRandom().nextInt(hi - lo + 1) + lo;
        return new Character((char)rndNum);
    }
}
