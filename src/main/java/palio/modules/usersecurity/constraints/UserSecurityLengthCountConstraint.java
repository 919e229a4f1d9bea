/*
 * Constrains overall password length. count takes the raw string length instead of matching a
 * character class, while getPattern joins the digit, letter and special-character patterns into
 * one alternation. generateCharacter draws a number below charsNumber and hands off to the
 * registered digit, letter or special-character constraint, which picks the actual character.
 * Those constraints must be registered for generation to work.
 */
package palio.modules.usersecurity.constraints;

import java.util.regex.Pattern;

/**
 * Ograniczenie na d\u0142ugo\u015b\u0107 has\u0142a.
 */
public class UserSecurityLengthCountConstraint extends UserSecurityCountConstraint {
    public UserSecurityLengthCountConstraint(Long min, Long max) {
        super(min, max);
    }

    /**
     * Built from the other classes' pattern strings joined with |, so it matches one character of
     * any of the three classes and changes whenever they do.
     */
    protected final static Pattern allPattern =
            Pattern.compile(UserSecurityDigitCountConstraint.digitPattern.pattern() +
                    "|" + UserSecurityLetterCountConstraint.lettersPattern.pattern() +
                    "|" + UserSecuritySpecialCharCountConstraint.specialCharPattern.pattern());

    /**
     * Null counts as 0; otherwise every char counts, including ones that none of the three
     * patterns match.
     */
    public long count(String text) {
        return text == null ? 0 : text.length();
    }

    public Pattern getPattern() {
        return allPattern;
    }

    /**
     * 52 letters + 10 digits + 25 special characters gives 87 possible draws in generateCharacter.
     */
    protected static final int charsNumber = UserSecurityLetterCountConstraint.charsNumber + UserSecurityDigitCountConstraint.charsNumber + UserSecuritySpecialCharCountConstraint.charsNumber;
    private static final int digitsNumber = UserSecurityDigitCountConstraint.charsNumber;
    private static final int lettersAndDigitsNumber = UserSecurityLetterCountConstraint.charsNumber + UserSecurityDigitCountConstraint.charsNumber;

    protected Character generateCharacter() {
        int y = getRandom().nextInt(charsNumber);
        // y lies in 0..86; the lowest values go to the digit constraint, values up to
        // lettersAndDigitsNumber (62) go to the letter constraint, and the rest go to the special
        // characters, so each class is picked roughly by its size.
        if (y <= digitsNumber)
            return getRegisteredConstraintInstances().get(UserSecurityDigitCountConstraint.class).generateCharacter();
        else if (y <= lettersAndDigitsNumber)
            return getRegisteredConstraintInstances().get(UserSecurityLetterCountConstraint.class).generateCharacter();
        else
            return getRegisteredConstraintInstances().get(UserSecuritySpecialCharCountConstraint.class).generateCharacter();
    }


}
