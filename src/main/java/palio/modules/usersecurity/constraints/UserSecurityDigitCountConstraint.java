/*
 * Counts and generates ASCII digits for password rules: getPattern gives the single-character
 * regex \d, charsNumber holds the size of the digit set (10), and generateCharacter draws a random
 * digit using getRandom().
 */
package palio.modules.usersecurity.constraints;

import java.util.regex.Pattern;

/**
 * Ograniczenie ograniczaj\u0105ce ilo\u015b\u0107 znak\u00f3w, kt\u00f3re
 * s\u0105 warto\u015bciami od <code>(char)48</code> (\u2018<code>0</code>\u2019) do <code>(char)57</code> (\u2018<code>9</code>\u2019).
 * <p/>
 * <code>/\\d/</code>
 */
public class UserSecurityDigitCountConstraint extends UserSecurityCountConstraint {
    public UserSecurityDigitCountConstraint(Long min, Long max) {
        super(min, max);
    }

    protected static final Pattern digitPattern = Pattern.compile("\\d");
    /**
     * Read by the combined constraints to weight digits against the other character classes when
     * they pick one.
     */
    protected static final int charsNumber = 10;

    public Pattern getPattern() {
        return digitPattern;
    }

    protected Character generateCharacter() {
        int lo = 48;
        int hi = 57;
        // nextInt(10) yields 0..9, and adding 48 maps it onto codes 48..57, so 3 becomes 51, the
        // character '3'.
        int rndNum = getRandom().nextInt(hi - lo + 1) + lo;
        return new Character((char)rndNum);
    }
}
