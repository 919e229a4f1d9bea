package palio.modules.usersecurity.constraints;

import java.lang.reflect.Constructor;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import palio.modules.usersecurity.UserSecurityException;

/**
 * Ograniczenie na liczb\u0119 znak\u00f3w has\u0142a pasuj\u0105cych do wzorca {@link #getPattern()}.
 */
public abstract class UserSecurityCountConstraint {

    private Long min; // if null minimum not tested
    private Long max; // if null maximum not tested
    private static Random random;

    public UserSecurityCountConstraint(Long min, Long max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Must return a valid REGEXP that matches a single counted element.
     *
     * @return counted element REGEXP pattern
     */
    public abstract Pattern getPattern();

    /**
     * Generuje losowy znak spe\u0142niaj\u0105cy ograniczenie.
     *
     * @return wygenerowany znak
     */
    protected abstract Character generateCharacter();

    private static final Map<String, Class<? extends UserSecurityCountConstraint>> registeredConstraints = new TreeMap<String, Class<? extends UserSecurityCountConstraint>>();
    private static final Map<Class<? extends UserSecurityCountConstraint>, UserSecurityCountConstraint> registeredConstraintInstances = new HashMap<Class<? extends UserSecurityCountConstraint>, UserSecurityCountConstraint>();

    static {
        registerConstraint("length", UserSecurityLengthCountConstraint.class);
        registerConstraint("letter", UserSecurityLetterCountConstraint.class);
        registerConstraint("digit", UserSecurityDigitCountConstraint.class);
        registerConstraint("special", UserSecuritySpecialCharCountConstraint.class);
        registerConstraint("uppercase", UserSecurityUppercaseCountConstraint.class);
        registerConstraint("lowercase", UserSecurityLowercaseCountConstraint.class);
        registerConstraint("specialOrUppercase", UserSecuritySpecialCharOrUppercaseCountConstraint.class);
        registerConstraint("specialOrDigit", UserSecuritySpecialCharOrDigitCountConstraint.class);
        random = new SecureRandom();
    }

    public static void registerConstraint(String name, Class<? extends UserSecurityCountConstraint> constraintClass) {
        registeredConstraints.put(name, constraintClass);
        try {
            Constructor<? extends UserSecurityCountConstraint> constraintConstructor = constraintClass.getConstructor(Long.class, Long.class);
            UserSecurityCountConstraint constraintInstance = constraintConstructor.newInstance(null, null);
            registeredConstraintInstances.put(constraintClass, constraintInstance);
        } catch (Exception e) {
            //ignored - the constraint class has no usable public (Long, Long) constructor
        }
    }

    public static Class<? extends UserSecurityCountConstraint> getRegisteredConstraint(String name) {
        return registeredConstraints.get(name);
    }

    public static Map<String, Class<? extends UserSecurityCountConstraint>> getRegisteredConstraints() {
        return Collections.unmodifiableMap(registeredConstraints);
    }

    public static Map<Class<? extends UserSecurityCountConstraint>, UserSecurityCountConstraint> getRegisteredConstraintInstances() {
        return Collections.unmodifiableMap(registeredConstraintInstances);
    }

    /**
     * Testuje czy podane has\u0142o spe\u0142nia ograniczenia.
     *
     * @param password testowane has\u0142o
     * @return czy has\u0142o sprawdza si\u0119 poprawnie
     */
    public boolean testPassword(String password) {
        String testedPassword = "";
        if (password != null) testedPassword = password;
        long count = count(testedPassword);

        if ((getMin() != null && getMin() > count) ||
                (getMax() != null && getMax() < count))
            return false;

        return true;
    }

    /**
     * Returns minimum elements count required. Might be null - means no minimum.
     *
     * @return required elements minimal count
     */
    public Long getMin() {
        return min;
    }

    /**
     * Returns maximum elements count allowed. Might be null - means no maximum.
     *
     * @return required elements maximal count
     */
    public Long getMax() {
        return max;
    }

    public long count(String text) {
        Matcher matcher = getPattern().matcher(text);
        long counter = 0;
        while (matcher.find())
            counter++;
        return counter;
    }

    /**
     * Zwraca losowy znak pasuj\u0105cy do wzorca ograniczenia.
     *
     * @return wygenerowany znak
     * @throws UserSecurityException gdy wygenerowany znak nie pasuje do wzorca
     */
    public String getValidCharacter() throws UserSecurityException {
        String character = generateCharacter().toString();
        Matcher matcher = getPattern().matcher(character);
        if (matcher.matches())
            return character;
        throw new UserSecurityException("Character: " + character + " failed constraint test. Constraint: " + this.getClass().toString());
    }

    protected static Random getRandom() {
        return random;
    }

    public String getName() {
        for (Map.Entry<String, Class<? extends UserSecurityCountConstraint>> constraintEntry : getRegisteredConstraints().entrySet()) {
            if (constraintEntry.getValue().equals(this.getClass()))
                return constraintEntry.getKey();
        }
        return null;
    }

    public String toString() {
        return this.getClass().toString() + ": " + getName() + "(" + getMin() + ", " + getMax() + ")";
    }
}
