package palio.compiler;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

import palio.ClassMapping;
import palio.Instance;
import palio.Messages;
import palio.PalioException;

/**
 * Palio compiler utilities (support methods).
 */
public final class PalioCompilerUtils {
    public static final String WHITESPACE = " \n\t\r\f";

    public static boolean isWhitespace(char c) {
        return (c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '\f');
    }

    public static char getOutputWhitespaceCharacter(char c1, char c2) {
        // Two adjacent whitespace characters collapse into one. A newline wins, so ' ' with '\n'
        // gives '\n' and '\t' with ' ' gives ' '.
        return ((c1 == '\n' || c2 == '\n') ? '\n' : ' ');
    }

    public static int indexOfAnyLetter(String exp, String letters, int fromIndex) {
        int length = exp.length();
        for (int i = fromIndex; i < length; i++) {
            if (letters.indexOf(exp.charAt(i)) != -1) return i;
        }
        return -1;
    }

    /** Returns the end of a long starting at start position. */
    public static int endOfLong(String exp, int start) {
        // Only the digits 0 to 9 are accepted, with no sign. If none are present, start is
        // returned.
        int size = exp.length();
        int end = start;

        char sign;
        while ((end < size) && (((sign = exp.charAt(end)) >= '0') && (sign <= '9'))) end++;

        return end;
    }
     
    /** Returns the end of a word starting @ start position. */
    public static int endOfWord(String exp, int start) {
        int size = exp.length();
        int end = start;

        char sign;
        // '@' is allowed only as the first character and digits only after it. For "@a1 x" from 0
        // the result is 3; if the first character does not qualify, start is returned.
        if ((end < size) && (((sign = exp.charAt(end)) >= 'a' && sign <= 'z') || (sign >= 'A' && sign <= 'Z') || sign == '_' || sign == '@')) {
            end++;

            while ((end < size) && (((sign = exp.charAt(end)) >= 'a' && sign <= 'z') || (sign >= 'A' && sign <= 'Z') || (sign >= '0' && sign <= '9') || (sign == '_'))) end++;
        }

        return end;
    }

    /** Returns the end of a dotted code starting @ start position, or start if there is none. */
    public static int endOfCode(String exp, int start) {
        int size = exp.length();
        int end = start;

        char sign;
        if ((end < size) && (((sign = exp.charAt(end)) >= 'a' && sign <= 'z') || (sign >= 'A' && sign <= 'Z') || sign == '_')) {
            end++;
            boolean mayBeDot = true;

            // A dot is allowed only after a letter, digit or underscore, so "a.b" gives 3. For
            // "a..b" the second dot stops the loop.
            while ((end < size) && (((sign = exp.charAt(end)) >= 'a' && sign <= 'z') || (sign >= 'A' && sign <= 'Z') || (sign >= '0' && sign <= '9') || (sign == '_') || (sign == '.' && mayBeDot))) {
                mayBeDot = (sign != '.');
                end++;
            }

            // A code ending in a dot, such as "a." or "a..b", is rejected by returning start.
            if (!mayBeDot) return start;
        }

        return end;
    }


    /** Returns the end of a whitespace starting @ start position. */
    public static int endOfWhitespace(String exp, int start) {
        int size = exp.length();
        int end = start;

        char sign;
        while ((end < size) && (isWhitespace(sign = exp.charAt(end)))) end++;

        return end;
    }

    /** Returns the end of a String from start position. */
    public static int endOfString(String exp, int start) {
        int size = exp.length();
        int end = start;

        // start is the opening quote. The result is the index of the closing quote, or -1 if there
        // is none; a backslash hides the next character, so "a\"b" does not stop at the escaped
        // quote.
        for (end++; (end < size); end++) {
            final char sign = exp.charAt(end);
            if (sign == '"') {
                return end;
            }
            else if (sign == '\\') end++; // skip next character

        }
        return -1;    
    }

    /** Returns the end of a bracket @ start position. */
    public static int endOfBracket(String exp, int start, final char brackedOpen, final char brackedClose) {
        // start is the opening bracket itself, so the count begins at 1. The result is the index
        // of the matching close, or -1 when the text ends first.
        int brackedCount = 1;
        int end = start;
        int size = exp.length();

        while (brackedCount > 0) {
            if (++end >= size) return -1;
            char tmp = exp.charAt(end);
            // Brackets inside quoted strings are not counted.
            if (tmp == '"') {
                end = endOfString(exp, end);
                if (end == -1) return -1;
            } else if (tmp == brackedOpen) {
                brackedCount++;
            } else if (tmp == brackedClose) {
                brackedCount--;
            }
        }

        return end;
    }

    /** Returns the index of an operation starting @ fromIndex, using pointer length (that reflects end of List/Array index). */
    public static int indexOfOperator(String exp, char operator, int start, int length) {
        while (start < length) {
            char c = exp.charAt(start);
            if (c == operator) return start;
            start++;
            if (c == '"') {
                // Strings and bracketed groups are skipped whole, so the operator is found only at
                // the outer level.
                start = endOfString(exp, start - 1) + 1;
            }
            if (c == '(') {
                start = endOfBracket(exp, start - 1, '(', ')') + 1;
            }
            if (c == '{') {
                start = endOfBracket(exp, start - 1, '{', '}') + 1;
            }
            if (c == '[') {
                start = endOfBracket(exp, start - 1, '[', ']') + 1;
            }
            // After a skip, a start of 0 can only come from -1 + 1, meaning an unclosed string or
            // bracket.
            if (start == 0) return -1;
        }
        return -1;
    }

    /** Returns the index of an operation starting @ start. */
    public static int indexOfOperator(String exp, String operator, int start, int length) {
        while (start < length) {
            // Candidates are found by the first character and confirmed with startsWith. On a
            // mismatch the search resumes one character further on.
            start = indexOfOperator(exp, operator.charAt(0), start, length);
            if (start == -1) break;
            if (exp.startsWith(operator, start)) return start;
            start++;
        }
        return -1;
    }

    /** Returns the start of the whitespace ending at end position.
     * @return -1 when end is negative
     */
    public static int startOfWhitespace(String exp, int end) {
        if (end < 0) return -1;
        int start = end;
        // Walks left while the preceding character is whitespace. The result is the first
        // whitespace index, or end itself if end is not preceded by whitespace.
        while (start != 0) {
            if (!isWhitespace(exp.charAt(start - 1))) break;
            start--;
        }
        return start;
    }

    /**
     * Parses string constant starting at given position.
     * @param exp the expression to parse
     * @param start position of opening quotation mark
     * @return <code>ParseResult</code> object containing result and end position (after closing quotation mark).
     */
    public static ParseResult parseString(String exp, int start, int length) {

        if (exp.charAt(start++) != '"') return null;

        StringBuffer buf = new StringBuffer(128);
        boolean slash = false;

        for (; start < length; start++) {
            char sign = exp.charAt(start);

            if (slash) {
                switch (sign) {
                    case '\\':
                        buf.append('\\');
                        break;
                    case '"':
                        buf.append('"');
                        break;
                    case '\'':
                        buf.append('\'');
                        break;
                    case 'n':
                        buf.append('\n');
                        break;
                    case 't':
                        buf.append('\t');
                        break;
                    case 'f':
                        buf.append('\f');
                        break;
                    case 'r':
                        buf.append('\r');
                        break;
                    // Unknown escapes are kept verbatim, so \x yields the two characters \x.
                    default:
                        buf.append('\\').append(sign);
                        break;
                }

                slash = false;
            } else {
                if (sign == '"') {
                    break;
                } else if (sign == '\\') {
                    slash = true;
                } else {
                    buf.append(sign);
                }
            }
        }

        // The loop stops before length only on the closing quote, so reaching length means the
        // string was never closed.
        if (start >= length) return null;     // double quotes missing

        // The end position is one past the closing quote.
        return new ParseResult(ConstantsCache.cache(buf.toString()), start + 1);
    }

    /**
     * Parses class, used for cast on object with following syntax: (Object).
     * @param exp                  the expression to parse
     * @param start                position of opening bracket
     * @return <code>ParseResult</code> object containing result and end position (after closing bracket).
     */
    public static ParseResult parseClassCast(String exp, int start, int length) {
        if (start >= length) return null;

        if (exp.charAt(start++) != '(') return null;
        int end = PalioCompilerUtils.endOfBracket(exp, start, '(', ')');

        // Also covers -1 from endOfBracket when there is no closing bracket.
        if (end <= start) return null;

        Class javaClass = null;

        javaClass = ClassMapping.palioToJavaClass(exp.substring(start, end));

        // Returns null when the name has no Java class mapping. The end position is one past the
        // closing bracket.
        return (javaClass != null) ? new ParseResult(javaClass, end + 1) : null;
    }

    /**
     * Requires equal arity. True when each parameter of first is assignable to the matching one of
     * second, so identical signatures are more specific than each other.
     */
    private static boolean isMethodMoreSpecificThan(Method first, Method second) {
        final Class[] firstParameters = first.getParameterTypes();
        final Class[] secondParameters = second.getParameterTypes();

        assert firstParameters.length == secondParameters.length;

        for (int i = 0; i < firstParameters.length; i++) {
            if (!(secondParameters[i].isAssignableFrom(firstParameters[i])))
                return false;
        }

        return true;
    }

    /**
     * Looks for matching method with given parameters.
     * @param module the module which we look for method
     * @param method the name of the method
     * @param params the list of parameters used to invoke method
     * @return reflected method found or <code>null</code> if no matching method is found.
     */
    public static Method matchMethod(Class module, String method, Class[] params) {
        ArrayList<Method> matchedMethods = new ArrayList<Method>();

        methodloop:
        for (final Method match : module.getMethods())
            if (match.getName().equals(method)) {
                final Class[] checkClasses = match.getParameterTypes();

                if (checkClasses.length != params.length) continue methodloop;

                for (int j = 0; j < checkClasses.length; j++) {
                    // type not matched - no useful information on other types
                    if (!checkClasses[j].isAssignableFrom(params[j])) continue methodloop;
                }

                // type matched:
                matchedMethods.add(match);
            }

        if (matchedMethods.isEmpty()) return null;
        if (matchedMethods.size() == 1) return matchedMethods.get(0);

        // A candidate is dropped when another remaining candidate is more specific. Removal goes
        // through the iterator, and the inner loop is left right after it, which keeps both loops
        // valid.
        searchedge:
        for (final Iterator<Method> methodIterator = matchedMethods.iterator(); methodIterator.hasNext();) {
            Method methodCompared = methodIterator.next();
            for (final Method compareMethodTo : matchedMethods)
                if (methodCompared != compareMethodTo && isMethodMoreSpecificThan(compareMethodTo, methodCompared)) {
                    methodIterator.remove();
                    continue searchedge;
                }
        }

        // If several incomparable candidates remain, the first one wins. The order therefore
        // follows getMethods, which is unspecified.
        return matchedMethods.get(0);
    }


    /**
     * Returns module registered with the given name.
     * @throws PalioException when there is no module registered under the given name.
     */
    public static Object getModule(String moduleName) throws PalioException {
        // Lookup is case-insensitive because the name is lowercased. The error message keeps the
        // name as given.
        Object module = Instance.getCurrent().getInstance().getModule(moduleName.toLowerCase());

        if( module == null ) throw new PalioException(Messages.getLabel("Error.NotFoundModule"), moduleName);

        return module;
    }

    /**
     * Exact class comparison, so subclasses do not qualify. An empty array gives true; the same
     * applies to the methods below.
     */
    public static boolean allText(Class[] classes) {
		for (final Class aClass : classes)
			if (aClass != String.class)
				return false;
		return true;
	}
	
	public static boolean allLong(Class[] classes) {
		for (final Class aClass : classes)
			if (aClass != Long.class)
				return false;
		return true;
	}
	
	public static boolean allLongOrBigDecimal(Class[] classes) {
		for (final Class aClass : classes)
			if (aClass != Long.class && aClass != BigDecimal.class)
				return false;
		return true;
	}

    public static boolean allTrue(boolean[] flags) {
        for(boolean flag:flags)
            if(!flag)
                return false;
        return true;        
    }
}
