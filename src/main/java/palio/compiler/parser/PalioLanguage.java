/*
 * Parses Palio Script fragments that begin with '$' into compiled objects: method callers, typed
 * getters, lists of calls, or a marker for preprocessor instructions. The public entry points
 * parseExecutable and parseGetter both run parseCommon, which looks at the character after '$' and
 * tries a fixed series of recognisers, returning the first non-null result.
 * createGenericExecutable and createGenericGetter then reshape that result into a list of steps or
 * a typed Getter. Bracketed arguments are read by parseParams, which hands each value back to the
 * preferred getter language, so parsing recurses through nested '$' expressions. Local variable
 * types are shared across calls through getLocalType and setLocalType, so a $#params or an @=
 * assignment seen earlier decides how later @name references resolve.
 */
package palio.compiler.parser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;

import palio.ClassMapping;
import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.compiler.MethodCaller;
import palio.compiler.MethodParams;
import palio.compiler.PObjectByCodeCaller;
import palio.compiler.PObjectByIdCaller;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompilerUtils;
import palio.compiler.ParseResult;
import palio.modules.El;
import palio.modules.Lang;
import palio.modules.Logic;
import palio.modules.Mth;
import palio.modules.Page;
import palio.modules.Palio;
import palio.modules.Text;
import palio.modules.Util;

/**
 * This is a basic Palio language. It knows all common Palio Script constructs.
 */
public class PalioLanguage extends Language
{
  /** List of default modules */
  protected static final String[] DEFAULT_MODULES = {"palio", "logic", "mth", "text", "page", "util"};

  /*
   * Generic executable method
   */
  public ParseResult parseExecutable(String str, int start, char ch)
      throws PalioException
  {
    // The closing character argument is not used here; the '$' construct itself decides where
    // parsing ends.
    return createGenericExecutable(parseCommon(str, start));
  }

  /*
   * Generic getter method
   */
  public ParseResult parseGetter(String str, int start) throws PalioException
  {
    // Returns null when the text at start is not a recognised '$' construct, and throws if it is a
    // preprocessor instruction.
    return createGenericGetter(parseCommon(str, start));
  }

  /**
   * Creates executable from common result. Returns <code>null</code> for <code>null</code> result.
   */
  public final ParseResult createGenericExecutable(ParseResult result)
  {
    if (result == null) return null;
    Object obj = result.result;
    // A preprocessor marker, such as the result of $#import, is passed through unchanged because
    // it produces no code to run.
    if (obj == PREPROCESSOR) {
      return result;
    }else if (obj instanceof LinkedList) {
      return result;
    }else {
      LinkedList lst = new LinkedList();
      // For a Getter only its target is kept, because an executable needs the call, not its static
      // type; e.g. $@x yields a Getter around a getLocalParam call, and that call alone becomes
      // the single list element.
      if (obj instanceof Getter) {
        lst.add(((Getter)obj).target);
      }else {
        lst.add(obj);
      }
      return new ParseResult(lst, result.end);
    }
  }

  /**
   * Creates getter from common result. Returns <code>null</code> for <code>null</code> result.<br>
   * If that result is not a <code>Getter</code> the following classes
   * are checked:<br>
   * <ul>
   *   <li><code>MethodCaller</code> - converted to getter using
   *       return type of called method.
   *   </li>
   *   <li><code>PObjectByIdCaller</code> - converted to getter with type
   *       <code>Object</code>.
   *   </li>
   *   <li><code>LinkedList</code> - some other code. Converted to getter with
   *      target created from this list and with type <code>PalioCode.class</code>
   *   </li>
   *   <li>Other objects - converted to getter with same class.</li>
   * </ul>
   */
  public final ParseResult createGenericGetter(ParseResult result)
      throws PalioException
  {
    if (result == null) return null;
    Object obj = result.result;
    // Imports only change parse state and yield no value, so they cannot stand where a value is
    // required.
    if (obj == PREPROCESSOR) throw new PalioException("Preprocessor instruction unexpected");
    if (!(obj instanceof Getter)) {
      if (obj instanceof MethodCaller) {
        // The static type comes from the called method, e.g. a call to a method returning Long
        // becomes a Getter of Long, which parseParams then uses when matching overloads.
        obj = new Getter(obj, ((MethodCaller)obj).getReturnType());
      }else if (obj instanceof PObjectByIdCaller) {
        obj = new Getter(obj, Object.class);
      }else if (obj instanceof LinkedList) {
        // A list of steps is packed into PalioCode so that it can be passed around as a single
        // value.
        obj = new Getter(new PalioCode((LinkedList)obj), PalioCode.class);
      }else if (obj != null) {
        obj = new Getter(obj, obj.getClass());
      }else {
        // A null value still becomes a Getter typed Object, so callers such as parseParams can
        // always cast the result to Getter.
        obj = new Getter(null, Object.class);
      }
    }
    return new ParseResult(obj, result.end);
  }

  /**
   * Returns language that is preferred for parsing of
   * common expressions on getter level.<br>
   * It may be overwritten in a subclass.
   */
  protected Language getPreferredLanguageForCommonGetters()
  {
    // parseParams uses this for every argument value, so overriding it changes how all bracketed
    // arguments are read.
    return htmlPalioLanguage;
  }


  private ParseResult parseCommon(String str, int start)
      throws PalioException
  {
    // At least one character must follow '$'; start is advanced past '$' here, so every recogniser
    // below sees the character after it, and most record that index as the source position.
    if ((start+1 >= str.length()) || (str.charAt(start++) != '$')) {
      return null;
    }
    // character after $
    char ch = str.charAt(start);
    ParseResult result;
    // Each bracket form hands parsing to another language with the matching closer; if that fails,
    // the text still falls through to the recognisers below.
    if ((ch == '(') && ((result = htmlPalioLanguage.parseExecutable(str, start+1, ')')) != null)) {
      return result;
    }
    if ((ch == '{') && ((result = superPalioLanguage.parseExecutable(str, start+1, '}')) != null)) {
      return result;
    }
    if ((ch == '[') && ((result = javaPalioLanguage.parseExecutable(str, start+1, ']')) != null)) {
      return result;
    }
    // $\$
    if ((result = trySpecialCharacters(str, start)) != null) return result;
    // $#params(...)
    if ((result = tryHashParams(str, start)) != null) return result;
    // $#import(...)
    if ((result = tryHashImport(str, start)) != null) return result;
    // $*number(...)
    if ((result = tryObjectById(str, start)) != null) return result;
    // $*name(...)
    if ((result = tryObjectByCode(str, start)) != null) return result;
    // $@param.method(...)
    if ((result = tryLocalParamMethod(str, start)) != null) return result;
    // $module.method(...)
    if ((result = tryMethod(str, start)) != null) return result;
    // $methodInternal(...)
    if ((result = tryInternal(str, start)) != null) return result;
    // $operator
    if ((result = tryOperator(str, start)) != null) return result;
    // $@param
    if ((result = tryLocalParam(str, start)) != null) return result;
    // $number
    if ((result = tryObjectParam(str, start)) != null) return result;
    // $param
    if ((result = tryParam(str, start)) != null) return result;
    // #{ }
    if ((result = tryExpressionLanguage(str, start)) != null) return result;
    // failed to parse any
    return null;
  }

  /**
   * Recognises only the escape $\$, which yields a constant Getter of the string "$"; e.g. for
   * '$\$' with start at the backslash (index 1), the result ends at index 3, just after the second
   * '$'.
   */
  private ParseResult trySpecialCharacters(String str, int start)
  {
    // don't know what to do with one character - it can't be expression
    if (start+1 >= str.length()) return null;
    // next character after $
    if (str.charAt(start++) != '\\') return null;
    // special sequence
    char ch = str.charAt(start++);
    if (ch == '$') {
      // $\$
      return new ParseResult(new Getter("$", String.class), start);
    }
    return null;
  }


  private ParseResult tryHashParams(String str, int start)
      throws PalioException
  {
    final int from = start, len = str.length();
    // Requires at least one character after '#params', then optional whitespace and '('.
    if (start+7 < len && str.substring(start, start+7).equals("#params")) {
      start = PalioCompilerUtils.endOfWhitespace(str, start+7);
      if (start < len && str.charAt(start++) == '(') {
        // $#params(...)
        ArrayList classes = new ArrayList(3);
        ArrayList names = new ArrayList(3);
        char ch;
        do {
          start = PalioCompilerUtils.endOfWhitespace(str, start);
          // The type word ends at the next whitespace character; a type name unknown to
          // ClassMapping makes the whole form unrecognised rather than an error.
          int end = PalioCompilerUtils.indexOfAnyLetter(str, " \n\t\r\f", start);
          if (end == -1) return null;
          Class type = ClassMapping.palioToJavaClass(str.substring(start, end));
          if (type == null) return null;
          // search for local param name
          start = PalioCompilerUtils.endOfWhitespace(str, end);
          if (start >= len) return null;
          end = PalioCompilerUtils.endOfWord(str, start);
          if (end <= start || end >= len) return null;
          String name = str.substring(start, end);
          // Local names are always stored with a leading '@', so 'a' and '@a' declare the same
          // variable, matching how $@a is looked up later.
          if (name.charAt(0) != '@') name = '@'+name;
          // alright, we got type and name
          classes.add(type);
          names.add(name);
          // search for ',' or ')'
          end = PalioCompilerUtils.endOfWhitespace(str, end);
          ch = str.charAt(end);
          // Any other separator means this is not a valid declaration list, so null lets the later
          // recognisers try.
          if (ch != ',' && ch != ')') return null;
          start = end+1;
        }while (ch != ')');
        // ok, we got parameters
        LinkedList lst = new LinkedList();
        Method setLocalParamMethod = null, getObjectParamMethod = null, getObjectParamTableMethod = null;
        // The setter and getters are resolved by exact declared signature on Palio, and the same
        // Method objects are reused for every entry.
        try {
          setLocalParamMethod = Palio.class.getDeclaredMethod(
              "setLocalParam", new Class[] {String.class, Object.class});
          getObjectParamMethod = Palio.class.getDeclaredMethod(
              "getObjectParam", new Class[] {Long.class});
          getObjectParamTableMethod = Palio.class.getDeclaredMethod(
              "getObjectParamTable", new Class[] {Long.class});
        } catch (NoSuchMethodException ex) {
          // impossible exception
          return null;
        }
        for (int i = 0; i < names.size(); i++) {
          String name = (String)names.get(i);
          Class type = (Class)classes.get(i);
          Class existingType = getLocalType(name);
          // A name already typed by an earlier declaration or assignment may only be redeclared
          // with the same or a narrower type; e.g. an Object variable may become Long, but a Long
          // variable cannot become String.
          if (existingType != null && !existingType.isAssignableFrom(type)) {
            throw new PalioException(
                "Cannot assign "+type.getSimpleName()+" object to local variable "+name+
                " of type "+existingType.getSimpleName());
          }
          // Recording the type here lets later $@name references in the same parse resolve methods
          // against it.
          setLocalType(name, type);
          lst.add(new MethodCaller(null,
              setLocalParamMethod,
              new Object[] {
                name,
                new MethodCaller(null,
                    Object[].class.isAssignableFrom(type) ? getObjectParamTableMethod : getObjectParamMethod,
                    new Object[] {new Long(i)}, from)
              }, from));
        }
        // start already points past ')', so parsing resumes after the declaration.
        return new ParseResult(lst, start);
      }
    }
    return null;
  }

  /**
   * Reads $#import(name) and registers a class or, for a name ending in '.*', a package for later
   * name resolution; it returns the preprocessor marker, so the form produces no code.
   */
  private ParseResult tryHashImport(String str, int start)
      throws PalioException
  {
    final int len = str.length();
    if (start+7 < len && str.substring(start, start+7).equals("#import")) {
      start = PalioCompilerUtils.endOfWhitespace(str, start+7);
      if (start < len && str.charAt(start++) == '(') {
        // $#import(...)
        int end = PalioCompilerUtils.endOfBracket(str, start, '(', ')');
        if (end <= start) return null;
        String cls = str.substring(start, end);
        if (cls.endsWith(".*")) {
          // package
          Package pack= Package.getPackage(cls.substring(0, cls.length()-2));
          if (pack == null) {
            throw new PalioException("Unknown package import: "+cls.substring(0, cls.length()-2));
          }
          addImportedPackage(pack);
        }else {
          // class
          try {
            addImportedClass(Class.forName(cls));
          } catch (ClassNotFoundException ex) {
            throw new PalioException("Cannot find class: "+cls, ex);
          }
        }
        // end+1 skips the closing ')'.
        return new ParseResult(PREPROCESSOR, end+1);
      }
    }
    return null;
  }


  /**
   * Reads $*number or $*number(args) as a call for the object with that numeric id; e.g. in
   * '*42(1)' the digit scan stops at '(', the id is 42, and the arguments run to the matching ')'.
   */
  private ParseResult tryObjectById(String str, int start)
      throws PalioException
  {
    final int from = start;
    // $*number
    if (str.charAt(start) != '*') return null;
    // determine the end of long number
    int end = start;
    // optional minus sign
    if (end+1<str.length() && str.charAt(end+1) == '-') ++end;
    // number
    do {
      // end starts at '*' (or at the optional '-'), so the first increment lands on the first
      // digit and the loop leaves end on the first non-digit.
      ++end;
    } while (end < str.length() && str.charAt(end) >= '0' && str.charAt(end) <= '9');
    // With no digits, as in '*abc', start equals end after skipping '*', so null hands the text on
    // to tryObjectByCode.
    if (++start < end) {
      // search for optional parameters
      Long id = Long.valueOf(str.substring(start, end));
      if (end >= str.length() || str.charAt(end) != '(') {
        // no parameters
        return new ParseResult(new PObjectByIdCaller(id, null, from), end);
      }
      ParseResult result = parseParams(str, end+1);
      // parseParams returns the index of the closing bracket, not past it, so the caller checks
      // that it is ')' and adds one.
      if (result != null && str.charAt(result.end) == ')') {
        return new ParseResult(new PObjectByIdCaller(id,
            ((MethodParams)result.result).objects, from), result.end+1);
      }
    }
    return null;
  }


  /**
   * Reads $*code or $*code(args) as a call for the object named by that code; the code ends where
   * endOfCode stops, and a missing '(' means no arguments.
   */
  private ParseResult tryObjectByCode(String str, int start)
      throws PalioException
  {
    final int from = start;
    // $*name
    if (str.charAt(start) != '*') return null;
    int end = PalioCompilerUtils.endOfCode(str, ++start);
    if (start < end) {
      String code = str.substring(start, end);
      if (end >= str.length() || str.charAt(end) != '(') {
        // no parameters
        return new ParseResult(new PObjectByCodeCaller(code, null, from), end);
      }
      ParseResult result = parseParams(str, end+1);
      if (result != null && str.charAt(result.end) == ')') {
        return new ParseResult(new PObjectByCodeCaller(code,
            ((MethodParams)result.result).objects, from), result.end+1);
      }
    }
    return null;
  }


  /**
   * if, for, return and try are Java keywords and cannot be method names, so script names are
   * mapped to underscore-prefixed methods; e.g. $if(...) looks up _if.
   */
  private String methodConverter(String name)
  {
    if(name.equals("return")) return "_return";
    if(name.equals("if")) return "_if";
    if(name.equals("for")) return "_for";
    if(name.equals("try")) return "_try";
    return name;
  }


  /**
   * Reads $name(args) as a call to a default-module method without naming the module; modules are
   * searched in the order palio, logic, mth, util, text, page, and the first matching signature
   * wins.
   */
  private ParseResult tryInternal(String str, int start)
      throws PalioException
  {
    final int from = start, len = str.length();
    // $word(
    if (start >= len) return null;
    // special internal method without parameters
    if (str.charAt(start) == '_') return null;
    int end = PalioCompilerUtils.endOfWord(str, start);
    // A word running to the end of the text cannot be followed by '(', so it is not a call.
    if (end >= len) return null;
    int end2 = PalioCompilerUtils.endOfWhitespace(str, end);
    if (end2 < len && str.charAt(end2) == '(') {
      String name = str.substring(start, end);
      String methodName = methodConverter(name);
      start = end2;
      // maybe we got word followed by '('? Check it out.
      if (start != -1) {
        ParseResult result = parseParams(str, start+1);
        if (result != null && str.charAt(result.end) == ')') {
          // alright, palio call with parameters has been found
          Class[] params = ((MethodParams)result.result).classes;
          Method m;
          // module tracks which module the current candidate came from, so the caller is bound to
          // that module's instance.
          String module = "palio";
          if ((m = PalioCompilerUtils.matchMethod(Palio.class, methodName, params)) == null) {
            m = PalioCompilerUtils.matchMethod(Logic.class, methodName, params);
            module = "logic";
          }
          if (m == null) {
            m = PalioCompilerUtils.matchMethod(Mth.class, methodName, params);
            module = "mth";
          }
          if (m == null) {
            m = PalioCompilerUtils.matchMethod(Util.class, methodName, params);
            module = "util";
          }
          if (m == null) {
            m = PalioCompilerUtils.matchMethod(Text.class, methodName, params);
            module = "text";
          }
          if (m == null) {
            m = PalioCompilerUtils.matchMethod(Page.class, methodName, params);
            module = "page";
          }
          // Once a word followed by '(' is seen, failing to parse the arguments or to find a
          // method throws instead of returning null, so no later recogniser gets this text; the
          // module instance is fetched at parse time from the current instance.
          if (m != null) {
            return new ParseResult(new MethodCaller(Instance.getCurrent().getInstance().getModule(module), m,
                                               ((MethodParams)result.result).objects, from),
                              result.end+1);
          }
        }
        // method for given parameters cannot be found
        throw new PalioException(Messages.getLabel("Compiler.MethodInvocation"),
            new StringBuffer(128).append(name).append(" (").append(methodName).append(')').toString());
      }
    }
    return null;
  }


  /**
   * Reads $name, $name[] or $name[index] as a call to getParam, getParamTable or the two-argument
   * getParam; e.g. $x[] becomes getParamTable("x") and $x[3] becomes getParam("x", 3) when the
   * index is a Long.
   */
  private ParseResult tryParam(String str, int start)
      throws PalioException
  {
    final int from = start;
    int end = PalioCompilerUtils.endOfWord(str, start);
    if (end > start) {
      // $param or $param[...]
      String getParamMethodName = "getParam";
      Class[] paramClasses = new Class[] {String.class};
      Object[] paramNames = new Object[] {str.substring(start, end)};
      start = end+1;
      // start is one past end, so this checks that '[' follows the name and that at least one
      // character follows the '['.
      if ((start < str.length()) && str.charAt(end) == '[') {
        if (str.charAt(start) == ']') {
          getParamMethodName = "getParamTable";
          // Skips both '[' and ']'.
          end += 2;
          start = end+1;
        }else {
          ParseResult result = parseParams(str, start);
          // An index that does not close with ']' gives null, leaving the text to other parsing
          // rather than raising an error.
          if (result == null || str.charAt(result.end) != ']') {
            // it can be still getter
            return null;
          }
          Class[] classes = ((MethodParams)result.result).classes;
          // Only a single Long index selects the two-argument getParam; any other index is
          // consumed up to ']' while the call stays getParam(name).
          if (classes != null && classes.length == 1 &&
              classes[0].equals(Long.class)) {
            paramClasses = new Class[] {String.class, Long.class};
            paramNames = new Object[] {paramNames[0],
                                       ((MethodParams)result.result).objects[0]};
          }
          end = result.end+1;
        }
      }

      try {
        // The method is looked up by exact signature, so the name and parameter classes chosen
        // above must match a declared Palio method.
        Method m = Palio.class.getDeclaredMethod(getParamMethodName, paramClasses);
        return new ParseResult(new MethodCaller(null, m, paramNames, from), end);
      } catch (NoSuchMethodException ex1) {
        // impossible exception
      }
    }
    return null;
  }


  /**
   * Reads a local variable reference; the name keeps its '@' and must have a type recorded earlier
   * by $#params or an @= assignment, otherwise an error is thrown.
   */
  private ParseResult tryLocalParam(String str, int start)
      throws PalioException
  {
    final int from = start;
    // $@localParam or $@localParam[...]
    if (start < str.length() && str.charAt(start) == '@') {
      int end = PalioCompilerUtils.endOfWord(str, start);
      if (end <= start) return null;
      String name = str.substring(start, end);
      // check, if such local param exists
      Class type = getLocalType(name);
      if (type == null) {
        throw new PalioException("Unknown local variable: "+name);
      }
      start = end+1;
      // Bracket contents other than one Long index or nothing make this return null.
      if ((start < str.length()) && str.charAt(end) == '[') {
        ParseResult result = parseParams(str, start);
        if (result != null && str.charAt(result.end) == ']') {
          end = result.end+1;
          Class[] classes = ((MethodParams)result.result).classes;
          // With a Long index the result is a bare MethodCaller, which createGenericGetter types
          // by getLocalParam's return type; the variable must be declared as an array type.
          if (classes != null && classes.length == 1 &&
              classes[0].equals(Long.class)) {
            // $@param[long]
            if (!Object[].class.isAssignableFrom(type)) {
              throw new PalioException("Expected type Object[] of local variable: "
                  +name);
            }
            try {
              Method m = Palio.class.getDeclaredMethod(
                  "getLocalParam", new Class[] {String.class, Long.class});
              return new ParseResult(new MethodCaller(null, m,
                  new Object[] {name, ((MethodParams)result.result).objects[0]}, from), end);
            } catch (NoSuchMethodException ex) {
              // impossible exception
              return null;
            }
          }else if (classes == null || classes.length == 0) {
            // $@param[]
            if (!Object[].class.isAssignableFrom(type)) {
              throw new PalioException("Expected type Object[] of local variable: "
                  +name);
            }
            // An empty '[]' returns the whole array, typed by the variable's recorded type.
            try {
              Method m = Palio.class.getDeclaredMethod(
                  "getLocalParam", new Class[] {String.class});
              return new ParseResult(new Getter(new MethodCaller(null, m, new Object[] {name}, from), type), end);
            } catch (NoSuchMethodException ex) {
              // impossible exception
              return null;
            }
          }
        }
        // it can be getter
        return null;
      }else {
        // $@param
        try {
          Method m = Palio.class.getDeclaredMethod(
              "getLocalParam", new Class[] {String.class});
          // The Getter carries the recorded local type, so arguments built from $@x take part in
          // method matching with that type instead of Object.
          return new ParseResult(new Getter(new MethodCaller(null, m, new Object[] {name}, from), type), end);
        } catch (NoSuchMethodException ex) {
          // impossible exception
          return null;
        }
      }
    }else {
      // not local param
      return null;
    }
  }

  /**
   * Reads $number, $number[] or $number[index] as object parameter access, mirroring tryParam with
   * a numeric key; e.g. $2[0] becomes getObjectParam(2, 0) when the index is a Long.
   */
  private ParseResult tryObjectParam(String str, int start)
  {
    final int from = start;
    int end = PalioCompilerUtils.endOfLong(str, start);
    if (end > start) {
      // $number or $number[...]
      try {
        String getParamMethodName = "getObjectParam";
        Class[] paramClasses = new Class[] {Long.class};
        // Any exception in this block, including a number that does not fit a Long, is caught
        // below and gives null, so the text falls through to tryParam.
        Object[] paramNames = new Object[] {new Long(str.substring(start, end))};
        start = end+1;
        if ((start < str.length()) && str.charAt(end) == '[') {
          if (str.charAt(start) == ']') {
            getParamMethodName = "getObjectParamTable";
            // Skips '[' and ']'.
            end += 2;
          }else {
            ParseResult result = parseParams(str, start);
            if (result == null || str.charAt(result.end) != ']') {
              // it can be still getter
              return null;
            }
            Class[] classes = ((MethodParams)result.result).classes;
            if (classes != null && classes.length == 1 &&
                classes[0].equals(Long.class)) {
              paramClasses = new Class[] {Long.class, Long.class};
              paramNames = new Object[] {paramNames[0], ((MethodParams)result.result).objects[0]};
            }
            end = result.end+1;
          }
        }

        Method m = Palio.class.getDeclaredMethod(getParamMethodName, paramClasses);
        return new ParseResult(new MethodCaller(null, m, paramNames, from), end);
      } catch (Exception ex) {
        return null;
      }
    }
    return null;
  }

  /**
   * Reads $module.method(args); the module is looked up by its lowercased name, so $Text.x and
   * $text.x reach the same module, and the method name goes through methodConverter.
   */
  private ParseResult tryMethod(String str, int start)
      throws PalioException
  {
    final int from = start;
    int end = PalioCompilerUtils.endOfWord(str, start);
    if (end < str.length() && str.charAt(end) == '.') {
      String mod = str.substring(start, end);
      start = end + 1;
      end = PalioCompilerUtils.endOfWord(str, start);
      int end2 = PalioCompilerUtils.endOfWhitespace(str, end);
      if (end2 < str.length() && str.charAt(end2) == '(') {
        Object module = Instance.getCurrent().getInstance().getModule(mod.toLowerCase());
        String methodName = str.substring(start, end);
        start = end2;
        // search for params
        ParseResult result = parseParams(str, start+1);
        // Unparsable arguments return null, but parsed arguments with no matching method throw.
        if (result != null && str.charAt(result.end) == ')') {
          MethodParams params = (MethodParams)result.result;
          Method method = PalioCompilerUtils.matchMethod(module.getClass(), methodConverter(methodName), params.classes);
          if (method != null) {
            return new ParseResult(new MethodCaller(module, method, params.objects, from), result.end+1);
          }else {
            // module method has not been found
            throw new PalioException(Messages.getLabel("Compiler.MethodInvocation"),
                new StringBuffer(128).append(mod).append('.').append(methodName).toString());
          }
        }
      }
    }
    return null;
  }

  private ParseResult tryLocalParamMethod(String str, int start)
      throws PalioException
  {
    final int from = start;
    int end;
    // $@param.method(...)
    if (start < str.length() && str.charAt(start) == '@') {
      start = PalioCompilerUtils.endOfWhitespace(str, start);
      end = PalioCompilerUtils.endOfWord(str, start);
      if (end < str.length() && str.charAt(end) == '.') {
        // The name keeps its '@', the same form used as the local type key.
        String param = str.substring(start, end);
        start = end+1;
        // check, if such local param exists
        Class type = getLocalType(param);
        if (type == null) {
          throw new PalioException("Unknown local variable: "+param);
        }
        // get method
        end = PalioCompilerUtils.endOfWord(str, start);
        int end2 = PalioCompilerUtils.endOfWhitespace(str, end);
        if (end2 < str.length() && str.charAt(end2) == '(') {
          String methodName = str.substring(start, end);
          start = end2;
          // search for params
          ParseResult result = parseParams(str, start+1);
          if (result != null && str.charAt(result.end) == ')') {
            MethodParams params = (MethodParams)result.result;
            Method method = PalioCompilerUtils.matchMethod(type, methodName, params.classes);
            if (method != null) {
              try {
                // The target is itself a getLocalParam caller, so the variable's value is fetched
                // when the call runs, not at parse time.
                return new ParseResult(new MethodCaller(
                       new MethodCaller(null, Palio.class.getDeclaredMethod("getLocalParam", new Class[] {String.class}),
                       new Object[] {param}, from), method, params.objects, from),
                    result.end+1);
              } catch (NoSuchMethodException ex) {
                // impossible exception
                throw new PalioException(
                    Messages.getLabel("Compiler.MethodInvocation"),
                    new StringBuffer(128).append("palio.getLocalParam").toString());
              }
            }else {
              // method of local param type has not been found
              throw new PalioException(Messages.getLabel("Compiler.MethodInvocation"),
                  new StringBuffer(128).append(type.getName()).append('.').append(methodName).toString());
            }
          }
        }
      }
    }
    return null;
  }


  /**
   * Reads an operator followed by bracketed arguments, such as $+=(a, b), and maps it to a named
   * method; a two-character operator is taken before its one-character prefix.
   */
  private ParseResult tryOperator(String str, int start)
      throws PalioException
  {
    final int from = start;
    String methodName, operator;
    // The operator character, a possible second character and '(' must all fit in the text.
    if (start+2 >= str.length()) return null;
    switch (str.charAt(start)) {
      case '+':
        if (str.charAt(start+1) == '+') {
          // Advancing start here makes the shared check below look past the second operator
          // character; e.g. for '+=(' start moves from '+' to '=', then ++start reaches '('.
          methodName = "increment"; operator = "++"; ++start;
        }else if (str.charAt(start+1) == '=') {
          methodName = "addSelf"; operator = "+="; ++start;
        }else {
          methodName = "add"; operator = "+";
        }
        break;
      case '-':
        if (str.charAt(start+1) == '-') {
          methodName = "decrement"; operator = "--"; ++start;
        }else if (str.charAt(start+1) == '=') {
          methodName = "subtractSelf"; operator = "-="; ++start;
        }else {
          methodName = "subtract"; operator = "-";
        }
        break;
      case '*':
        methodName = "multiply"; operator = "*";
        break;
      case '/':
        methodName = "divide"; operator = "/";
        break;
      case '%':
        methodName = "remainder"; operator = "%";
        break;
      case '<':
        if (str.charAt(start+1) == '=') {
          methodName = "lesserOrEquals"; operator = "<="; ++start;
        }else if (str.charAt(start+1) == '>') {
          methodName = "notEquals"; operator = "<>"; ++start;
        }else {
          methodName = "lesser"; operator = "<";
        }
        break;
      case '>':
        if (str.charAt(start+1) == '=') {
          methodName = "biggerOrEquals"; operator = ">="; ++start;
        }else {
          methodName = "bigger"; operator = ">";
        }
        break;
      case '=':
        // equality check or set param
        if (str.charAt(start+1) == '=') {
          methodName = "equals"; operator = "=="; ++start;
        }else {
          // A single '=' sets a parameter; whether it is a local one is decided later from the
          // first argument.
          methodName = "setParam"; operator = "=";
        }
        break;
      case '@':
        if (str.charAt(start+1) == '=') {
          methodName = "setLocalParam"; operator = "@="; ++start;
        }else {
          // '@' without '=' is not an operator; $@name is left to the local variable recognisers.
          return null;
        }
        break;
      case '&':
        if (str.charAt(start+1) == '&') {
          methodName = "and"; operator = "&&"; ++start;
        }else {
          methodName = "bitwiseAnd"; operator = "&";
        }
        break;
      case '|':
        if (str.charAt(start+1) == '|') {
          methodName = "or"; operator = "||"; ++start;
        }else {
          methodName = "bitwiseOr"; operator = "|";
        }
        break;
      case '^':
        methodName = "bitwiseXor"; operator = "^";
        break;
      case '!':
        if (str.charAt(start+1) == '=') {
          methodName = "notEquals"; operator = "!="; ++start;
        }else {
          methodName = "not"; operator = "!";
        }
        break;
      case '~':
        methodName = "bitwiseNot"; operator = "~";
        break;
      case '?':
        methodName = "_if"; operator = "?";
        break;
      case '#':
        methodName = "getTranslation"; operator = "#";
        break;
      default:
        return null;
    }
    // have some operator - search for params
    if (str.charAt(++start) != '(') return null;
    ParseResult result = parseParams(str, start+1);
    if (result != null && str.charAt(result.end) == ')') {
      MethodParams params = (MethodParams)result.result;
      if (params != null) {
        // local param name for @= operator
        String localParamName = null;
        // For @= a string first argument is given a leading '@' if it lacks one, the same form
        // local names use elsewhere.
        if (operator.equals("@=") && (params.objects[0] instanceof String)) {
          localParamName = (String)params.objects[0];
          if (localParamName.charAt(0) != '@') {
            localParamName = '@'+localParamName;
            params.objects[0] = localParamName;
          }
        }
        // param = value
        if (operator.equals("=") && (params.objects[0] instanceof String)) {
          localParamName = (String)params.objects[0];
          // For = only a name already starting with '@' is tracked as a local variable; other
          // names are ordinary parameters and get no type record.
          if (localParamName.charAt(0) != '@') {
            localParamName = null;
          }
        }
        Method m;
        if ("#".equals(operator)) {
          // The # operator is matched only against the lang module, whose instance becomes the
          // call target.
          m = PalioCompilerUtils.matchMethod(Lang.class, methodName, params.classes);
          return new ParseResult(new MethodCaller(Instance.getCurrent().getInstance().getModule("lang"), m,
              params.objects, from), result.end+1);
        }else if ((m = PalioCompilerUtils.matchMethod(Palio.class, methodName, params.classes)) == null) {
          // internal method has not been found
          if ((m = PalioCompilerUtils.matchMethod(Logic.class, methodName, params.classes)) == null) {
            // Other operators search palio, logic, mth, text, page and util in that order and take
            // the first match; the resulting caller has no target object.
            if ((m = PalioCompilerUtils.matchMethod(Mth.class, methodName, params.classes)) == null) {
              if ((m = PalioCompilerUtils.matchMethod(Text.class, methodName, params.classes)) == null) {
                if ((m = PalioCompilerUtils.matchMethod(Page.class, methodName, params.classes)) == null) {
                  m = PalioCompilerUtils.matchMethod(Util.class, methodName, params.classes);
                }
              }
            }
          }
        }
        if (m != null) {
          // The local type is recorded only for two-argument assignments, using the class of the
          // value argument and the same narrowing check as $#params; e.g. @=(x, v) records @x with
          // the static class of v.
          if (localParamName != null && params.classes.length == 2) {
            Class type = params.classes[1];
            Class existingType = getLocalType(localParamName);
            if (existingType != null && !existingType.isAssignableFrom(type)) {
              throw new PalioException(
                  "Cannot assign "+type.getSimpleName()+" object to local variable "+localParamName+
                  " of type "+existingType.getSimpleName());
            }
            setLocalType(localParamName, type);
          }
          return new ParseResult(new MethodCaller(null, m, params.objects, from), result.end+1);
        }
      }
      // method for given parameters cannot be found
      throw new PalioException(Messages.getLabel("Compiler.MethodInvocation"),
          new StringBuffer(128).append(operator).append(" (").append(methodName).append(')').toString());
    }
    return null;
  }


  /**
   * Parse parameters. Parameters enclosed in any brackets with commas, i.e.
   * <code>(123, 456)</code>, <code>[123, 456]</code>
   * <code>{123, 456}</code>.
   * Parsing process will throw <code>PalioException</code> when closing bracket
   * or comma aren't preceded by any value, and will return <code>null</code>
   * when values aren't separated by comma or closing bracket is missing.
   */
  public final ParseResult parseParams(String str, int start)
      throws PalioException
  {
    // Values and their static classes are kept in two parallel lists, so objects[i] has class
    // classes[i].
    ArrayList result = new ArrayList(5);
    ArrayList result2 = new ArrayList(5);
    int position;
    // comma is true while a value is expected: at the start and after each ','.
    boolean comma = true;
    for (int len = str.length(); start < len; ) {
      char ch = str.charAt(start);
      switch(ch) {
        case ',':
          // A comma where a value is expected, as in (,1) or (1,,2), is an error.
          if(comma) throw new PalioException(Messages.getLabel("Compiler.ArrayElementExpected"));
          comma = true;
          ++start;
          break;
        case ']':
        case '}':
        case ')':
          // A trailing comma as in (1,) is an error, while () gives empty arrays; the returned end
          // is the index of the closing bracket, and which kind of bracket it is is checked by the
          // caller.
          if (comma && !result.isEmpty())
            throw new PalioException(Messages.getLabel("Compiler.ArrayElementExpected"));
          return new ParseResult(new MethodParams(result.toArray(), (Class[])result2.toArray(new Class[result2.size()])), start);
        default: {
          int end = PalioCompilerUtils.endOfWhitespace(str, start);
          if (end != start) {
            // skip whitespace
            start = end;
            break;
          }
          // two values not separated by comma
          if (!comma) return null;
          // Two values without a comma, as in (1 2), give null; otherwise the value is read as a
          // getter in the preferred language, and a character that starts no value is skipped.
          ParseResult res = getPreferredLanguageForCommonGetters().parseGetter(str, start);
          if (res != null) {
            Getter getter = (Getter)res.result;
            position = result.size();
            result.add(position, getter.target);
            result2.add(position, getter.valueClass);
            start = res.end;
            comma = false;
            break;
          }
          // not a value - skip this character
          ++start;
          break;
        }
      }
    }
    // Running out of text before a closing bracket gives null.
    return null;
  }

  /**
   * Parses #{ ... } expressions
   */
  private ParseResult tryExpressionLanguage(String str, int start) throws PalioException
  {
    // Unlike the other recognisers, the source position here is the '$' itself.
    final int from = start-1, len = str.length();
    if (start+2 >= len || !str.substring(start, start+2).equals("#{")) return null;

    // endOfBracket is expected to give the index of the matching '}'; the expression passed on
    // keeps '#{' and the closing '}', so '#{a}' is passed whole.
    int end = PalioCompilerUtils.endOfBracket(str, start+2, '{', '}');
    if (end <= start+2) return null;
    String expression = str.substring(start, end+1);

    try {
      // The expression is evaluated at run time by the el module's get method; any reflection
      // failure is wrapped in PalioException.
      Method m = El.class.getDeclaredMethod("get", new Class[] {String.class});
      return new ParseResult(new MethodCaller(
          Instance.getCurrent().getInstance().getModule("el"),
          m, new Object[] {expression}, from), end+1);
    }catch (Exception ex1) {
      throw new PalioException(ex1);
    }
  }
}
