/*
 * Treats special characters and uppercase letters as a single class. The pattern joins both
 * patterns, and charsNumber sums their sizes. generateCharacter splits one random draw between the
 * registered uppercase and special-character constraints, so both must be registered.
 */
package palio.modules.usersecurity.constraints;

import java.util.regex.Pattern;

public class UserSecuritySpecialCharOrUppercaseCountConstraint extends UserSecurityCountConstraint {
    public UserSecuritySpecialCharOrUppercaseCountConstraint(Long min, Long max) {
        super(min, max);
    }

    /**
     * Concatenates the two pattern strings with |, so one character matching either class counts
     * once.
     */
    protected static final Pattern specialCharOrUppercasePattern = Pattern.compile(UserSecuritySpecialCharCountConstraint.specialCharPattern.pattern() + "|" + UserSecurityUppercaseCountConstraint.uppercasePattern.pattern());

    public Pattern getPattern() {
        return specialCharOrUppercasePattern;
    }

    /**
     * 25 + 26 = 51 possible draws.
     */
    protected static final int charsNumber = UserSecuritySpecialCharCountConstraint.charsNumber + UserSecurityUppercaseCountConstraint.charsNumber;
    private static final int upperNumber = UserSecurityUppercaseCountConstraint.charsNumber;

    protected Character generateCharacter() {
        int y = getRandom().nextInt(charsNumber);
        // y lies in 0..50; values up to upperNumber (26) go to the uppercase constraint, and
        // 27..50 go to the special-character constraint.
        if (y <= upperNumber)
            return getRegisteredConstraintInstances().get(UserSecurityUppercaseCountConstraint.class).generateCharacter();
        else
            return getRegisteredConstraintInstances().get(UserSecuritySpecialCharCountConstraint.class).generateCharacter();
    }
}
