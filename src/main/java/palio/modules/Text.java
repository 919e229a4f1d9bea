/*
 * Collects static text helpers that the module registry exposes under the name text: escaping,
 * literal and regex replacement, splitting and joining, case changes, trimming, truncation,
 * wrapping, searching, and concatenation into the current request's universal parameters. Many
 * methods return null, or a fixed Long such as zero or minus one, for null input instead of
 * throwing. The private int-position cores of replace, replaceFirst and split are reached through
 * public overloads that pass zero or an unboxed Long. permutation reuses the private replaceFirst
 * recursively. Locale and Date formatting read the instance reached through Instance.getCurrent(),
 * so those calls need a current context.
 */
package palio.modules;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import evvotix.modules.PalioMethod;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamLanguage;

public class Text extends Module implements Constants
{
  private static final String VERSION = "1.0.24";

  static {
    // Runs once, when the class is first loaded.
    ModuleManager.registerModule("text", Text.class, 2);
  }

  @Override
  public String getVersion()
  {
    return VERSION;
  }

  public Text(Instance instance, Properties parameters) {
    super(instance, parameters);
  }

  /**
   * Passes a null line break, which the two-argument form turns into a plain newline.
   */
  public static String toHTML(String text) {
    return toHTML(text, null);
  }

  /**
   * Escapes only <, > and &, drops every carriage return and writes lineBreak for each newline;
   * quotes pass through. Null or empty text is returned as given. Example: "a<b\r\nc" with
   * lineBreak "<br>" gives "a&lt;b<br>c".
   */
  @PalioMethod(language = PalioParamLanguage.HTML)
  public static String toHTML(String text, String lineBreak)
  {
    if (text == null || "".equals(text))
      return text;
    if (lineBreak == null)
      lineBreak = "\n";

    int len = text.length();

    // The capacity of length plus ten percent plus ten leaves room for entity growth; it is only a
    // sizing hint.
    StringBuilder out = new StringBuilder(10 + (int) (len * 1.1));


    for(int i = 0; i < text.length(); i++)
      switch (text.charAt(i)) {
      // Dropping carriage returns turns a CRLF ending into a single lineBreak.
      case '\r':
        break;
      case '<':
        out.append("&lt;");
        break;
      case '>':
        out.append("&gt;");
        break;
      case '&':
        out.append("&amp;");
        break;
      case '\n':
        out.append(lineBreak);
        break;

      default:
        out.append(text.charAt(i));
      }
    return out.toString();
  }

  @PalioMethod(predictable = true)
  public static String replaceRegex(String string, String regex, String replacement)
  {
    // String.replaceAll treats regex as a Java pattern, and replacement may refer to groups with
    // $n.
    return string != null ? string.replaceAll(regex, replacement) : null;
  }

    /**
     * Replaces every literal occurrence at or after pos and copies the text before pos unchanged.
     * Scanning resumes after each inserted piece, so inserted text is never rescanned: replacing
     * "a" with "aa" in "aa" gives "aaaa".
     */
    @PalioMethod(predictable = true)
    private static String replace(String string, String oldString, String newString, int pos) {
        if (string != null) {
            final StringBuilder buf = new StringBuilder(string.length() + 128);
            if (pos > 0) {
                buf.append(string.substring(0, pos));
            }
            int end;
            while (true) {
                end = string.indexOf(oldString, pos);
                // The empty-pattern check is needed because indexOf of an empty string returns pos
                // itself, which would loop forever. An empty oldString therefore returns the input
                // unchanged.
                if (end == -1 || oldString.length() == 0) {
                    break;
                }
                buf.append(string.substring(pos, end));
                buf.append(newString);
                pos = end + oldString.length();
            }
            return buf.append(string.substring(pos)).toString();
        } else {
            return null;
        }
    }

    /**
     * Repeats whole passes until a pass finds no match, so matches created by a replacement are
     * replaced too. Example: "ab" to "b" in "aaab" goes "aab", "ab", "b", and a fourth pass finds
     * nothing and ends the loop.
     */
    @PalioMethod(predictable = true)
    public static String replaceLoop(String string, String oldString, String newString) {
        if (string != null) {
            final StringBuilder buf = new StringBuilder(string.length() + 128);
            boolean found = true;
            int pos = 0;
            while (found) {
                found = false;
                while (true) {
                    final int end = string.indexOf(oldString, pos);
                    if (end == -1 || oldString.length() == 0) {
                        break;
                    }
                    buf.append(string.substring(pos, end));
                    buf.append(newString);
                    pos = end + oldString.length();
                    found = true;
                }
                string = buf.append(string.substring(pos)).toString();
                // Clearing the buffer and position lets the next pass rescan the rewritten string
                // from its start.
                buf.setLength(0);
                pos = 0;
            }
            return string;
        } else {
            return null;
        }
    }

  @PalioMethod(predictable = true)
  public static String replace(String string, String oldString, String newString)
  {
      return replace(string, oldString, newString, 0);
  }

  @PalioMethod(predictable = true)
  public static String replace(String string, String oldString, String newString, Long pos)
  {
    // pos is unboxed without a null check, so a null Long throws.
    return replace(string, oldString, newString, pos.intValue());
  }

  /**
   * Replaces only the first literal occurrence at or after pos and returns the input itself when
   * there is none. Example: ("a-b-c", "-", "+", 2) copies "a-", finds "-" at 3 and gives "a-b+c".
   * An empty oldString matches at pos, so newString is inserted there.
   */
  @PalioMethod(predictable = true)
  private static String replaceFirst(String string, String oldString, String newString, int pos)
  {
      if (string != null) {
          // The capacity estimates the length after one replacement and is clamped at zero when
          // oldString is the longer one.
          final StringBuilder buf = new StringBuilder(Math.max(0, string.length() + newString.length() - oldString.length()));
          if (pos > 0) {
              buf.append(string.substring(0, pos));
          }
          final int end = string.indexOf(oldString, pos);
          if (end == -1) {
              return string;
          }
          buf.append(string.substring(pos, end));
          buf.append(newString);
          return buf.append(string.substring(end + oldString.length())).toString();
      } else {
          return null;
      }
  }

  @PalioMethod(predictable = true)
  public static String replaceFirst(String string, String oldString, String newString)
  {
    return replaceFirst(string, oldString, newString, 0);
  }

  @PalioMethod(predictable = true)
  public static String replaceFirst(String string, String oldString, String newString, Long pos)
  {
    return replaceFirst(string, oldString, newString, pos.intValue());
  }

  @PalioMethod(predictable = true)
  public static String replaceChar(String string, String oldChar, String newChar)
  {
    // Only the first char of oldChar and newChar counts, and every occurrence of that char is
    // replaced.
    return string != null ? string.replace(oldChar.charAt(0), newChar.charAt(0)) : null;
  }


  @PalioMethod(predictable = true)
  public static String replaceFirstRegex(String string, String regex, String replacement)
  {
    return string != null ? string.replaceFirst(regex, replacement) : null;
  }

  @PalioMethod(predictable = true)
  public static Boolean matchRegex(String string, String regex)
  {
    // String.matches needs the whole string to match, not just a part of it; null input gives
    // false.
    return string != null && string.matches(regex);
  }

  /**
   * Flattens every match into one array: for each match it adds group 0, the whole match, then
   * each capturing group, so a group that took no part appears as null. Example: "(\d)(\w)" on "1a
   * 2b" gives "1a", "1", "a", "2b", "2", "b".
   */
  @PalioMethod(predictable = true)
  public static Object[] findRegex(String string, String regex)
  {
        if(regex == null)
            return null;
      Pattern pattern = Pattern.compile(regex);
      Matcher matcher = pattern.matcher(string);
      ArrayList retVal = new ArrayList(10);
      while (matcher.find())
          for (int i = 0; i <= matcher.groupCount(); i++)
              retVal.add(matcher.group(i));
      return retVal.toArray();
  }

  @PalioMethod(predictable = true)
  public static Object[] splitRegex(String string, String regex)
  {
    // String.split drops trailing empty strings but keeps empty pieces between delimiters, unlike
    // the literal split.
    return string != null ? string.split(regex) : null;
  }

    /**
     * Splits on a literal delimiter and leaves out empty pieces: "a,,b" on "," gives "a", "b", and
     * with returnDelims "a", ",", ",", "b". An empty delimiter gives one String per char.
     */
    @PalioMethod(predictable = true)
    private static Object[] split(String string, String delim, boolean returnDelims) {
        if (string == null) {
            return null;
        }
        else if (delim.equals("")) {
            final Object[] result = new Object[string.length()];
            for (int i = 0; i < string.length(); i++) {
                result[i] = String.valueOf(string.charAt(i));
            }
            return result;
        } else {
            final ArrayList<String> result = new ArrayList<String>(50);

            int pos = 0;
            // The update reads the pos found in the previous iteration, which is why pos is
            // declared outside the loop. Text ending in the delimiter leaves no trailing empty
            // piece, because i then reaches the length.
            for (int i = 0; i < string.length(); i = pos + delim.length()) {
                pos = string.indexOf(delim, i);
                if (pos == -1) {
                    result.add(string.substring(i));
                    break;
                } else {
                    if (pos > i) {
                        result.add(string.substring(i, pos));
                    }
                    if (returnDelims) {
                        result.add(delim);
                    }
                }
            }
            return result.toArray();
        }
    }

    @PalioMethod(predictable = true)
    public static Object[] split(String string, String delim) {
        return split(string, delim, false);

    }

  @PalioMethod(predictable = true)
  public static Object[] split(String string, String delim, Boolean returnDelims)
  {
    return split(string, delim, returnDelims.booleanValue());
  }

    @PalioMethod(predictable = true)
    public static String join(Object[] fragments) {
        return join(fragments, null);
    }

    /**
     * Skips null fragments and puts delim only between non-null ones; a null delim acts as empty.
     * Returns null for a null or empty array, and also when the joined text is empty, for example
     * when every fragment is null.
     */
    @PalioMethod(predictable = true)
    public static String join(Object[] fragments, String delim) {
        if (fragments == null || fragments.length == 0) {
            return null;
        } else {
            if (delim == null) {
                delim = "";
            }
            final StringBuilder buf = new StringBuilder(1024);
            boolean bufNotEmpty = false;
            for (Object fragment : fragments) {
                if (fragment != null) {
                    if (bufNotEmpty) {
                        buf.append(delim);
                    } else {
                        bufNotEmpty = true;
                    }
                    buf.append(fragment);
                }
            }
            return buf.length() > 0 ? buf.toString() : null;
        }
    }

    @PalioMethod(predictable = true)
    public static String removeSpaces(String string) {
        if (string != null) {
            final StringBuilder buf = new StringBuilder(string.length());
            for (int i = 0, len = string.length(); i < len; i++) {
                final char sign = string.charAt(i);
                // Only the ASCII space is removed; tabs and newlines stay.
                if (sign != ' ') {
                    buf.append(sign);
                }
            }
            return buf.toString();
        } else {
            return null;
        }
    }

  @PalioMethod(predictable = true)
  public static String toLower(String string)
  {
    // Uses the current instance's locale, so results can differ between instances; only non-null
    // input reaches that lookup.
    return string != null ? string.toLowerCase(Instance.getCurrent().getInstance().getLocale()) : null;
  }

  @PalioMethod(predictable = true)
  public static String toUpper(String string)
  {
    return string != null ? string.toUpperCase(Instance.getCurrent().getInstance().getLocale()) : null;
  }

  /**
   * Uppercases only the first char, with no locale, and leaves the rest as it is, unlike
   * toInitCap.
   */
  @PalioMethod(predictable = true)
  public static String toUpperFirst(String string) {
      if (string != null) {
          if (string.length() == 0) {
              return string;
          }
          final char[] table = string.toCharArray();
          table[0] = Character.toUpperCase(table[0]);
          return new String(table);
      } else {
          return null;
      }
  }

  /**
   * The tokenizer also returns each delimiter as a token, so every token is non-empty and token[0]
   * exists. Each token gets its first char uppercased and the rest lowercased. Example: "hELLO
   * wORLD-x" gives "Hello World-x", since '-' is not a delimiter.
   */
  @PalioMethod(predictable = true)
  public static String toInitCap(String string)
  {

    if (string != null)
    {
      final StringBuilder out = new StringBuilder(1024);

      final StringTokenizer tokenizer = new StringTokenizer(string,
        " \t\n\r\f,./?!:;\"|()[]{}<>", true);

        while (tokenizer.hasMoreTokens()) {
            final char[] token = tokenizer.nextToken().toCharArray();
            token[0] = Character.toUpperCase(token[0]);
            for (int i = 1; i < token.length; i++) {
                token[i] = Character.toLowerCase(token[i]);
            }
            out.append(token);
        }
      return  out.toString();
    }
    return null;
  }

  @PalioMethod(predictable = true)
  public static String subString(String string, Long from, Long to)
  {
    if (string == null)
      return null;
    // A null to means the end of the string, and a to at or past the length is clamped to the end;
    // from is not clamped. Example: ("hello", 1, 99) gives "ello".
    final int _to = to != null ? to.intValue() : string.length();
    return _to < string.length() ? string.substring(from.intValue(), _to) : string.substring(from.intValue());
  }

  @PalioMethod(predictable = true)
  public static String subString(String string, Long from)
  {
    return string != null ? string.substring(from.intValue()) : null;
  }

  @PalioMethod(predictable = true)
  public static Long stringLen(String string)
  {
    // A null string counts as length zero.
    return string != null ? Long.valueOf(string.length()) : LONG_ZERO;
  }

  @PalioMethod(predictable = true)
  public static Long indexOf(String string, String substring)
  {
    // Null input gives minus one, the same value as not found.
    return string != null ? Long.valueOf(string.indexOf(substring)) : LONG_MINUS_ONE;
  }

  @PalioMethod(predictable = true)
  public static Long indexOf(String string, String substring, Long pos)
  {
    return string != null ? Long.valueOf(string.indexOf(substring, pos.intValue())) : LONG_MINUS_ONE;
  }

  @PalioMethod(predictable = true)
  public static Long lastIndexOf(String string, String substring)
  {
    return string != null ? Long.valueOf(string.lastIndexOf(substring)) : LONG_MINUS_ONE;
  }

  @PalioMethod(predictable = true)
  public static Long lastIndexOf(String string, String substring, Long pos)
  {
    return string != null ? Long.valueOf(string.lastIndexOf(substring, pos.intValue())) : LONG_MINUS_ONE;
  }

    /**
     * Joins the non-null elements, formatting each Date with the current instance's date format
     * and other values with toString. A first pass converts the values and sums their lengths so
     * the builder is sized exactly. pos counts the filled slots, which stay packed at the front
     * because nulls are skipped. A null array throws.
     */
    @PalioMethod(predictable = true)
    public static String add(Object[] objects) {
        int bufLen = 0, pos = 0;
        final String[] strings = new String[objects.length];
        for (Object object : objects) {
            if (object != null) {
                strings[pos] = object instanceof Date
                        ? Instance.getCurrent().getInstance().getDateFormat().format((Date) object)
                        : object.toString();
                bufLen += strings[pos++].length();
            }
        }

        final StringBuilder buf = new StringBuilder(bufLen);
        for (int i = 0; i < pos; i++) {
            buf.append(strings[i]);
        }
        return buf.toString();
    }

  @PalioMethod(predictable = true)
  public static String add(String string1, String string2)
  {
    if (string1 == null)
      return string2;
    if (string2 == null)
      return string1;
    // A null side is left out rather than appearing as "null".
    return string1.concat(string2);
  }

  @PalioMethod(predictable = true)
  public static String add(Object object1, Object object2)
  {
    // Each side goes through Palio.toString; if object1 is null, the result is just the conversion
    // of object2.
    if (object1 == null)
      return Palio.toString(object2);
    if (object2 == null)
      return Palio.toString(object1);
    return Palio.toString(object1).concat(Palio.toString(object2));
  }

  /**
   * Appends the object's string form to the universal parameter named paramName, creating it when
   * it is absent; a null object leaves the parameter as it is. The stored value is cast to String,
   * so a parameter of another type throws ClassCastException. A Date is appended here with
   * toString, not the instance date format.
   */
  @PalioMethod(predictable = true)
  public static void addSelf(String paramName, Object object) {
      if (object != null) {
          final Current current = Instance.getCurrent();
          String obj = (String)current.getUniversalParam(paramName);
          if (obj == null) {
              obj = object.toString();
          } else {
              obj += object;
          }
          current.setUniversalParam(paramName, obj);
      }
  }

     /**
      * Builds its text like add(Object[]), but the first slot holds the parameter's current value,
      * which is why the array is one longer than objects. The parameter is written even when
      * everything is null, so an absent parameter becomes the empty string.
      */
     @PalioMethod(predictable = true)
    public static void addSelf(String paramName, Object[] objects) {
        if (objects != null) {
            int bufLen = 0, pos = 0;
            final String[] strings = new String[objects.length + 1];
            final Current current = Instance.getCurrent();
            final String obj = (String)current.getUniversalParam(paramName);
            if (obj != null) {
                strings[pos] = obj;
                bufLen = strings[pos++].length();
            }
            for (Object object : objects) {
                if (object != null) {
                    strings[pos] = object instanceof Date
                            ? Instance.getCurrent().getInstance().getDateFormat().format((Date) object)
                            : object.toString();
                    bufLen += strings[pos++].length();
                }
            }
            final StringBuilder buf = new StringBuilder(bufLen);
            for (int i = 0; i < pos; i++) {
                buf.append(strings[i]);
            }
            current.setUniversalParam(paramName, buf.toString());
        }
    }

    /**
     * Strips only space, tab, newline and carriage return. It returns null for empty input and for
     * input made only of those chars, where String.trim would give an empty string.
     */
    @PalioMethod(predictable = true)
    public static String trim(String string) {
        if(string == null)return null;
        if (string.length() == 0) return null;
        int start = 0;
        int end = string.length();

        for (; start < end; start++) {
            char c = string.charAt(start);
            if ((c != '\n') && (c != ' ') && (c != '\t') && (c != '\r')) {
                break;
            }
        }

        // Stopping at start means an all-whitespace string ends with end equal to start.
        for (; end > start; end--) {
            char c = string.charAt(end - 1);
            if ((c != '\n') && (c != ' ') && (c != '\t') && (c != '\r')) {
                break;
            }
        }

        if (end == start) return null;

        return string.substring(start, end);
    }

    /**
     * Cuts text at the last space within the first maxLength+1 chars, so a word ending exactly at
     * the limit is kept; a tab is tried only when there is no space. Example: ("one two three", 7)
     * takes "one two " and gives "one two", and 6 gives "one". If no break is found after index
     * zero, the whole max+1-char piece is returned trimmed. Text that is short enough, a max of
     * zero or less, or a null argument returns text unchanged.
     */
    @PalioMethod(predictable = true)
    public static String lead(String text, Long maxLength) {
        if ((text != null) && (maxLength != null)) {
            final int max = maxLength.intValue();
            if ((max < text.length()) && (max > 0)) {
                text = text.substring(0, max+1);
                int i = text.lastIndexOf(" ");
                if(i < 0)
                    i = text.lastIndexOf("\t");
                return (i > 0) ? text.substring(0, i).trim() : text.trim();
            } else
                return text;
        } else
            return text;
    }

    /**
     * Rule tables for permutation: each entry pairs a string to look for with the string that
     * replaces its first occurrence.
     */
    public static Object[][] defaultPermRules1 = {
            {"i", "j"}, {"j", "y"}, {"ss", "s"}, {"mm", "s"}, {"nn", "n"}, {"tt", "t"}, {"ll", "l"},
            {"v", "w"}, {"x", "ks"}, {"l", "\u0142"}, {"a", "\u0105"}, {"c", "\u0107"},
            {"e", "\u0119"}, {"n", "\u0144"}, {"o", "\u00F3"}, {"s", "\u015B"},
            {"z", "\u017A"}, {"z", "\u017C"}
    };

    public static Object[][] defaultPermRules2 = {
            {"y", "j"}, {"j", "i"}, {"w", "v"}, {"ks", "x"}, {"\u0142", "l"},
            {"\u0105", "a"}, {"\u0107", "c"}, {"\u0119", "e"}, {"\u0144", "n"}, {"\u00F3", "o"},
            {"\u015B", "s"}, {"\u017A", "z"}, {"\u017C", "z"}
    };


    /**
     * Works depth first. For each rule whose source occurs in value, it replaces the first
     * occurrence, records the result and recurses on it, so rules chain. The set removes only
     * duplicate outputs; it does not stop recursion into strings already seen.
     */
    private static void permutation(final HashSet<String> result, final String value, final Object[] rules) {
      for (Object rule1 : rules) {
        final Object[] rule = (Object[]) rule1;
        if (value.indexOf((String) rule[0]) != -1) {
          final String tmp = replaceFirst(value, (String) rule[0], (String) rule[1], 0);
          result.add(tmp);
          permutation(result, tmp, rules);
        }
      }
    }

    /**
     * Returns the inputs plus every variant that rule applications reach, unordered and without
     * duplicates. Null values or rules give values back as they are. Example: rules
     * {"a","b"},{"b","c"} on "ab" give ab, bb, cb, cc, ac, bc. Each value is cast to String.
     */
    public static Object[] permutation(final Object[] values, final Object[] rules) {
      if ((values == null) || (rules == null)) return values;
      HashSet<String> result = new HashSet<String>(31);
      for (Object value : values) {
        result.add((String) value);
        permutation(result, (String) value, rules);
      }
      return result.toArray();
    }

    /**
     * Wraps each newline-separated line longer than max. It breaks at the last space inside each
     * max-char window and drops that space; a window with no space is cut at exactly max chars.
     * Example: ("aaa bbb ccc", 8) emits "aaa bbb", skips the space and gives "aaa bbb\nccc".
     */
    @PalioMethod(predictable = true)
    public static String wrap(String text, Long maxLength) {
        if(text == null) return null;
        final int max = maxLength.intValue();
        if (text.length() <= max)  return text;
        // A limit of -1 keeps trailing empty lines, so existing blank lines survive.
        final String[] tokens = text.split("\n", -1);
        final StringBuilder buf = new StringBuilder(text.length());
        int pos, tokenPos;
        String token, piece;

        for (int t = 0; t < tokens.length; t++) {
            token = tokens[t];
            if (token.length() <= max) {
                buf.append(token);
            } else {
                tokenPos = 0;
                while (token.length() > tokenPos + max) {
                    piece = token.substring(tokenPos, tokenPos + max);
                    pos = piece.lastIndexOf(" ");
                    final boolean jumpSpace;
                    if (pos == -1) {
                        pos = piece.length();
                        jumpSpace = false;
                    } else {
                        jumpSpace = true;
                    }
                    buf.append(piece.substring(0, pos));
                    tokenPos += pos + (jumpSpace ? 1 : 0);
                    buf.append("\n");
                }
                buf.append(token.substring(tokenPos));
            }

            // Restores the newline removed by split between lines, but not after the last line.
            if (t < tokens.length - 1) {
                buf.append("\n");
            }
        }
        return buf.toString();
    }

    @PalioMethod(predictable = true)
    public static Boolean startsWith(final String testedString, final String pattern) {
        // An empty string on either side gives false, so an empty pattern never matches, unlike
        // String.startsWith.
        if (testedString == null || pattern == null || "".equals(testedString) || "".equals(pattern)) {
            return false;
        } else {
            return testedString.startsWith(pattern);
        }
    }

    /**
     * Gives one single-char String per char, so a surrogate pair becomes two halves; null input
     * throws.
     */
    @PalioMethod(predictable = true)
    public static Object[]
    toChars(final String string) {
        final char[] chars = string.toCharArray();
    final String[] c = new String[chars.length];
    for (int i = c.length - 1; i >= 0; i--) c[i] = String.valueOf(chars[i]);
    return c;
    }


    /**
     * MessageFormat syntax applies: {0}, {1} select arguments and single quotes mark literal text,
     * so an apostrophe has to be doubled to appear.
     */
    public static String format(String pattern, final Object[] arguments) {
        return MessageFormat.format(pattern, arguments);
    }

    @PalioMethod(predictable = true)
    public static Boolean contains(final String string, final String sequence) {
        if (string == null || sequence == null) {
            return false;
        } else {
            return string.contains(sequence);
        }
    }
    @PalioMethod(predictable = true)
    public static Long occurrenceCount(String text, String sequence) {                 
        // StringUtils.countMatches counts non-overlapping matches and gives zero for null or empty
        // input: "aaa" with "aa" counts one.
        return (long)StringUtils.countMatches(text, sequence);
    }
    
    @PalioMethod(predictable = true)
    public static Long lineCount(String text) {
        // Scanner accepts any line separator, and a trailing newline adds no empty last line:
        // "a\nb\n" counts two and "" counts zero. Null text throws in the constructor.
        Scanner sc = new Scanner(text);
        Long counter = 0L;
        while (sc.hasNextLine()) {
            counter++;
            sc.nextLine();
        }
        return counter;
    }
    
    /**
     * These escape methods pass straight to commons-lang StringEscapeUtils, and unlike most
     * methods here they carry no PalioMethod annotation.
     */
    public static String escapeHtml(String text) {
    	return StringEscapeUtils.escapeHtml(text);
    }

    public static String escapeCsv(String text) {
    	return StringEscapeUtils.escapeCsv(text);
    }

    public static String escapeXml(String text) {
    	return StringEscapeUtils.escapeXml(text);
    }

    public static String escapeJava(String text) {
    	return StringEscapeUtils.escapeJava(text);
    }

    public static String escapeJavaScript(String text) {
    	return StringEscapeUtils.escapeJavaScript(text);
    }

    public static String escapeSql(String text) {
    	return StringEscapeUtils.escapeSql(text);
    }
    
}
