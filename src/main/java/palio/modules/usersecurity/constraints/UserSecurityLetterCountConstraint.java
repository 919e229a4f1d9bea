/*
 * Covers ASCII letters of either case by composing the lowercase and uppercase constraints. The
 * pattern is their two patterns joined as alternatives, charsNumber adds their sizes, and
 * generateCharacter delegates to the registered lowercase or uppercase instance.
 */
package palio.modules.usersecurity.constraints;

import java.util.regex.Pattern;

/**
 * Ograniczenie ograniczaj\u0105ce ilo\u015b\u0107 znak\u00f3w, kt\u00f3re
 * s\u0105 warto\u015bciami od <code>(char)65</code> (\u2018<code>A</code>\u2019) do <code>(char)90</code> (\u2018<code>Z</code>\u2019)
 * oraz od <code>(char)97</code> (\u2018<code>a</code>\u2019) do <code>(char)122</code> (\u2018<code>z</code>\u2019)
 * <p/>
 * <code>/[a-zA-Z]/</code>
 */
public class UserSecurityLetterCountConstraint extends UserSecurityCountConstraint {
    public UserSecurityLetterCountConstraint(Long min, Long max) {
        super(min, max);
    }

    /**
     * Derived from the pattern strings of the two case classes, so it follows any change to them
     * and matches a single letter.
     */
    protected static final Pattern lettersPattern =
            Pattern.compile(UserSecurityLowercaseCountConstraint.lowercasePattern.pattern() + "|" + UserSecurityUppercaseCountConstraint.uppercasePattern.pattern());
    /**
     * 26 + 26 = 52; the length constraint reads it to weight letters against digits and special
     * characters.
     */
    protected static final int charsNumber = UserSecurityUppercaseCountConstraint.charsNumber + UserSecurityLowercaseCountConstraint.charsNumber;

    public Pattern getPattern() {
        return lettersPattern;
    }

    protected Character generateCharacter() {
        // A fair coin picks the case, and because both sets hold 26 letters, each of the 52
        // letters is equally likely.
        if (getRandom().nextInt(2) == 0)
            return getRegisteredConstraintInstances().get(UserSecurityLowercaseCountConstraint.class).generateCharacter();
        else
            return getRegisteredConstraintInstances().get(UserSecurityUppercaseCountConstraint.class).generateCharacter();
    }
}
