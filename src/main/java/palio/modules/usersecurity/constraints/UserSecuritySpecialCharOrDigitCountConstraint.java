/*
 * Treats special characters and digits as a single class. The pattern joins both patterns as
 * alternatives, and charsNumber adds their sizes. generateCharacter splits one random draw between
 * the registered digit and special-character constraints, which both must be registered.
 */
package palio.modules.usersecurity.constraints;

import java.util.regex.Pattern;

public class UserSecuritySpecialCharOrDigitCountConstraint extends UserSecurityCountConstraint {
    public UserSecuritySpecialCharOrDigitCountConstraint(Long min, Long max) {
        super(min, max);
    }

    /**
     * Concatenates the two pattern strings with |, so one character matching either class counts
     * once.
     */
    protected static final Pattern specialCharOrDigitPattern = Pattern.compile(UserSecuritySpecialCharCountConstraint.specialCharPattern.pattern() + "|" + UserSecurityDigitCountConstraint.digitPattern.pattern());

    public Pattern getPattern() {
        return specialCharOrDigitPattern;
    }

    /**
     * 25 + 10 = 35 possible draws.
     */
    protected static final int charsNumber = UserSecuritySpecialCharCountConstraint.charsNumber + UserSecurityDigitCountConstraint.charsNumber;
    private static final int digitsNumber = UserSecurityDigitCountConstraint.charsNumber;

    protected Character generateCharacter() {
        int y = getRandom().nextInt(charsNumber);
        // y lies in 0..34; values up to digitsNumber (10) go to the digit constraint, and 11..34
        // go to the special-character constraint.
        if (y <= digitsNumber)
            return getRegisteredConstraintInstances().get(UserSecurityDigitCountConstraint.class).generateCharacter();
        else
            return getRegisteredConstraintInstances().get(UserSecuritySpecialCharCountConstraint.class).generateCharacter();
    }
}
