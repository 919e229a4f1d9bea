/*
 * Parses the expression language into a tree of Expression nodes and turns that tree into runtime
 * getters and MethodCaller objects. Parsing descends by priority from parseGetter through the
 * conditional, ||, &&, !, relations, + and -, * and /, class casts and array indexing, down to
 * single items such as calls, constants, parameters, literals, tables and braced code. Each parser
 * takes the text and a start index and returns a ParseResult holding the node and the position
 * after it, or null so the caller can try another form. parseExpression reads statements separated
 * by semicolons, trying assignments before plain getters. Operator nodes resolve their module and
 * method lazily on first use and keep them. Local variable types are recorded while parsing, so an
 * assignment to a local variable must be parsed before any read of it.
 */
package palio.compiler.parser;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.ConstantsCache;
import palio.compiler.MethodCaller;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompilerUtils;
import palio.compiler.ParseResult;
import palio.modules.Palio;

public class SuperPalioLanguage extends PalioLanguage {

    /**
     * Parses the whole text from start as a statement list that ends at escapeChar, or at the end
     * of the text when escapeChar is 0. The resulting getter is handed to createGenericExecutable;
     * a failed parse passes null through instead.
     */
    public ParseResult parseExecutable(String exp, int start, char escapeChar) throws PalioException {
        ParseResult r = parseExpression(exp, start, exp.length(), escapeChar);
        return createGenericExecutable(r == null ? null : new ParseResult(((Expression)r.result).buildGetter(), r.end));
    }

    /**
     * Reads one expression starting at the lowest priority level, so a conditional or any
     * weaker-binding operator is accepted. The Getter pairs the runtime getter with the
     * compile-time return type, which callers use to pick overloaded methods.
     */
    public ParseResult parseGetter(String exp, int start) throws PalioException {
        ParseResult r = parsePriority(exp, start, exp.length(), 1);
        if (r == null)
            return null;
        Expression e = (Expression)r.result;
        return new ParseResult(new Language.Getter(e.buildGetter(), e.getReturnType()), r.end);
    }

    /**
     * Common getters parsed by the base language are routed back through this language.
     */
    protected Language getPreferredLanguageForCommonGetters() {
        return superPalioLanguage;
    }

    /**
     * One operand of a + / - or * / / chain, paired with its sign: false means the operand follows
     * '-' or '/'.
     */
    private class ArithmeticalEntity {
        public final Expression expression;
        public final boolean positive;

        public ArithmeticalEntity(Expression expression, boolean positive) {
            this.expression = expression;
            this.positive = positive;
        }
    }

    /**
     * Parameter shapes of the palio helper methods: an array of operand getters plus their sign
     * flags, or just the operand getters.
     */
    private static final Class paramsSigned[] = new Class[] {Object[].class, boolean[].class};
    private static final Class paramsUnsigned[] = new Class[] {Object[].class};

    /**
     * Writes the objects joined by separator, with no separator before the first or after the
     * last, e.g. [a, b, c] with ',' gives "a,b,c".
     */
    private static void addToBuffer(StringBuffer buf, Object objects[], char separator) {
        for (int i = 0; i < objects.length; i++) {
            if (i != 0)
                buf.append(separator);
            buf.append(objects[i]);
        }
    }

    /**
     * Writes each operand preceded by its operator character, except that a positive first operand
     * gets none: objects [a, b] with signs [false, true] give "-a+b".
     */
    private static void addToBuffer(StringBuffer buf, Object objects[], boolean signs[], char plus, char minus) {
        for (int i = 0; i < objects.length; i++) {
            if ((i != 0) || !signs[i])
                buf.append(signs[i] ? plus : minus);
            buf.append(objects[i]);
        }
    }

    /**
     * A parse-tree node whose meaning depends on state; value holds state-specific data: sign
     * flags for ADD and MULTIPLY, {module or null, method} names for function calls, {local name,
     * method} for LOCAL_PARAM_FUNCTION, an operator name for OPERATOR, the target Class for
     * CLASS_CAST, {value, Class} for CONSTANT and a Language.Getter for GETTER.
     */
    class Expression {

        private static final int LIST = 1;
        private static final int ADD = 2;
        private static final int MULTIPLY = 3;
        private static final int MODULE_FUNCTION = 4;
        private static final int FUNCTION_BY_TABLE = 5;
        private static final int OPERATOR = 6;
        private static final int CLASS_CAST = 7;
        private static final int CONSTANT = 8;
        private static final int TABLE = 9;
        private static final int GETTER = 10;
        private static final int LOCAL_PARAM_FUNCTION = 11;

        /**
         * One of the constants above; fixed at construction, and buildGetter, getReturnType and
         * buildCache all switch on it.
         */
        private final int state;
        /**
         * Operand nodes; null for CONSTANT and GETTER nodes, which have no children.
         */
        private final Expression subExpressions[];
        private Object value;
        /**
         * Position in the source text where the node begins, passed on to each MethodCaller.
         */
        private final int start;

        private Expression(int state, Expression subExpressions[], Object value, int start) {
            this.state = state;
            this.subExpressions = subExpressions;
            this.value = value;
            this.start = start;
        }

        /**
         * Wraps the node in a CLASS_CAST only when its return type differs. Calling getReturnType
         * on a call node resolves its method immediately, so a wrong call surfaces at parse time
         * here.
         */
        private Expression classCastIfNeeded(Class toClass) throws PalioException {
            if (toClass == getReturnType())
                return this;
            return new Expression(CLASS_CAST, new Expression[] {this}, toClass, start);
        }

        /**
         * Lazy cache filled by buildCache for call-like states. module is a module name, a
         * MethodCaller that yields the receiver, or null for OPERATOR; method non-null marks the
         * cache as built.
         */
        private Object module = null;
        private Method method = null;
        private Object params[] = null;

        /**
         * Builds the getter of every child in order; the array lines up with getReturnTypes.
         */
        private Object[] buildGetters() throws PalioException {
            int size = subExpressions.length;
            Object getters[] = new Object[size];
            for (int i = 0; i < size; i++)
                getters[i] = subExpressions[i].buildGetter();
            return getters;
        }

        /**
         * Return types of the children in order, used as the argument types when matching a
         * method.
         */
        private Class[] getReturnTypes() throws PalioException {
            int size = subExpressions.length;
            Class types[] = new Class[size];
            for (int i = 0; i < size; i++)
                types[i] = subExpressions[i].getReturnType();
            return types;
        }

        /**
         * Turns the node into the object the runtime evaluates. All call-like states become a
         * MethodCaller built from the cached module, method and parameters; the other states
         * return their getter directly.
         */
        public Object buildGetter() throws PalioException {
            switch (state) {
                case LIST:
                    // A statement list becomes PalioCode over the children's getters in source
                    // order.
                    return new PalioCode(new LinkedList(Arrays.asList(buildGetters())));
                case ADD:
                case MULTIPLY:
                case MODULE_FUNCTION:
                case FUNCTION_BY_TABLE:
                case OPERATOR:
                case LOCAL_PARAM_FUNCTION:
                    return new MethodCaller(getModule(), getMethod(), getParams(), start);
                case CLASS_CAST:
                    // A cast does nothing at runtime here; it changes only the type reported by
                    // getReturnType, which steers method matching.
                    return subExpressions[0].buildGetter();
                case CONSTANT:
                    // A constant's getter is the constant value itself.
                    return ((Object[])value)[0];
                case TABLE:
                    // A table evaluates to the plain array of its elements' getters.
                    return buildGetters();
                case GETTER:
                    return ((Language.Getter)value).target;
            }
            throw new IllegalStateException("Expression.buildGetter");
        }

        /**
         * Compile-time type of the node's value. For call-like states this is the return type of
         * the matched method, so it triggers buildCache.
         */
        private Class getReturnType() throws PalioException {
            switch (state) {
                case LIST:
                    return PalioCode.class;
                case ADD:
                case MULTIPLY:
                case MODULE_FUNCTION:
                case FUNCTION_BY_TABLE:
                case OPERATOR:
                case LOCAL_PARAM_FUNCTION:
                    // Resolving the method here is what lets a parent choose overloads by the
                    // types of its operands.
                    return getMethod().getReturnType();
                case CLASS_CAST:
                    return (Class)value;
                case CONSTANT:
                    return (Class)((Object[])value)[1];
                case TABLE:
                    return Object[].class;
                case GETTER:
                    return ((Language.Getter)value).valueClass;
            }
            throw new IllegalStateException("Expression.getReturnType");
        }

        /**
         * Chooses the module and method for a call-like node and builds the argument getters. Each
         * branch runs to break; ADD and MULTIPLY throw when no rule fits, and the assertions check
         * that a method and arguments were found.
         */
        private void buildCache() throws PalioException {
            switch (state) {
                case ADD: {
                    Class classes[] = getReturnTypes();
                    boolean signs[] = (boolean[])value;
                    // With exactly two operands and a positive first one, a typed mth.add or
                    // mth.subtract chosen by the operand types is tried first. Example: "a - b"
                    // gives signs [true, false], so mth.subtract is looked up for the two operand
                    // classes.
                    if ((subExpressions.length == 2) && (signs[0])) {
                        module = "mth";
                        method = matchMethod((String)module, signs[1] ? "add" : "subtract", classes, false);
                        if (method != null) {
                            params = buildGetters();
                            break;
                        }
                        if (signs[1]) {
                            module = "text";
                            method = matchMethod((String)module, "add", classes, false);
                            if (method != null) {
                                params = buildGetters();
                                break;
                            }
                        }
                    }
                    // Otherwise the whole chain goes to a palio helper that receives the getters
                    // and the sign array. Example: "1 + 2 - 3" with all Long operands has three
                    // operands, skips the two-operand path and uses _addLong with signs [true,
                    // true, false].
                    if (PalioCompilerUtils.allLong(classes)) {
                        module = "palio";
                        method = matchMethod((String)module, "_addLong", paramsSigned, true);
                        params = new Object[] {buildGetters(), value};
                        break;
                    }
                    if (PalioCompilerUtils.allLongOrBigDecimal(classes)) {
                        module = "palio";
                        method = matchMethod((String)module, "_addBigDecimal", paramsSigned, true);
                        params = new Object[] {buildGetters(), value};
                        break;
                    }
                    // When no numeric rule fits and every sign is '+', the chain is passed to
                    // text.add as one array; any '-' among non-numeric operands reaches the
                    // exception below.
                    if (PalioCompilerUtils.allTrue(signs)) {
                        module = "text";
                        method = matchMethod((String)module, "add", paramsUnsigned, true);
                        params = new Object[] {buildGetters()};
                        break;
                    }
                    // Operands that fit none of the rules, e.g. a subtraction between text values.
                    throw new PalioException(Messages.getLabel("Compiler.OperatorsUsage"), "(+,-)");
                }
                case MULTIPLY: {
                    Class classes[] = getReturnTypes();
                    boolean signs[] = (boolean[])value;
                    // Same two-operand preference as ADD, with mth.multiply or mth.divide.
                    if ((subExpressions.length == 2) && (signs[0])) {
                        module = "mth";
                        method = matchMethod((String)module, signs[1] ? "multiply" : "divide", classes, false);
                        if (method != null) {
                            params = buildGetters();
                            break;
                        }
                    }
                    module = "palio";
                    // _multiplyLong takes no signs, so it is used only when there is no division.
                    // Example: "8 / 2" with Long operands has signs [true, false], fails here, and
                    // is handled by _multiplyBigDecimal if mth.divide did not match.
                    if (PalioCompilerUtils.allLong(classes) && PalioCompilerUtils.allTrue(signs)) {
                        method = matchMethod((String)module, "_multiplyLong", paramsUnsigned, true);
                        params = new Object[] {buildGetters()};
                        break;
                    }
                    if (PalioCompilerUtils.allLongOrBigDecimal(classes)) {
                        method = matchMethod((String)module, "_multiplyBigDecimal", paramsSigned, true);
                        params = new Object[] {buildGetters(), value};
                        break;
                    }
                    throw new PalioException(Messages.getLabel("Compiler.OperatorsUsage"), "(*,/)");
                }
                case MODULE_FUNCTION: {
                    module = ((String[])value)[0];
                    String methodName = ((String[])value)[1];
                    Class _params[] = getReturnTypes();
                    // Java keywords cannot be method names, so these language keywords map to
                    // underscore-prefixed module methods.
                    if (methodName.equals("for"))
                        methodName = "_for";
                    if (methodName.equals("if"))
                        methodName = "_if";
                    if (methodName.equals("try"))
                        methodName = "_try";
                    if (methodName.equals("return"))
                        methodName = "_return";
                    // Without a module name, each of DEFAULT_MODULES is tried in order, and the
                    // first module with a matching method wins; the search is non-obligatory so
                    // that a miss moves on to the next module.
                    if (module == null) {
                        for (int i = 0; i < DEFAULT_MODULES.length; i++) {
                            String defaultModule = DEFAULT_MODULES[i];
                            method = matchMethod(defaultModule, methodName, _params, false);
                            if (method != null) {
                                module = defaultModule;
                                break;
                            }
                        }
                        if (method == null)
                            throw new PalioException(Messages.getLabel("Compiler.MethodInvocation"), methodName);
                    } else {
                        // An explicit module must have a matching method, otherwise matchMethod
                        // throws.
                        method = matchMethod((String)module, methodName, _params, true);
                    }
                    params = buildGetters();
                    break;
                }
                case FUNCTION_BY_TABLE: {
                    module = ((String[])value)[0];
                    String methodName = ((String[])value)[1];
                    // Calls with more operands than a fixed signature allows, such as three or
                    // more && operands, pass all argument getters as a single Object[].
                    method = matchMethod((String)module, methodName, new Class[] {Object[].class}, true);
                    params = new Object[] {buildGetters()};
                    break;
                }
                case OPERATOR: {
                    // Operators are static methods of this class, so no module instance is needed.
                    module = null;
                    method = getOperatorMethod((String)value);
                    params = buildGetters();
                    break;
                }
                case LOCAL_PARAM_FUNCTION: {
                    String param = ((String[])value)[0];
                    String methodName = ((String[])value)[1];
                    Class _params[] = getReturnTypes();
                    // The method is matched on the local variable's type recorded at parse time,
                    // not on its runtime value.
                    Class _class = Language.getLocalType(param);
                    if (_class == null) 
                        throw new PalioException("Unknown local variable: " + param);
                    method = PalioCompilerUtils.matchMethod(_class, methodName, _params);
                    if (method == null)
                        throw new PalioException(Messages.getLabel("Compiler.MethodInvocation"), new StringBuffer(128).
                            append(_class.getName()).
                            append('.').
                            append(methodName).
                            toString());
                    // The receiver is a MethodCaller that reads the local variable at runtime
                    // through Palio.getLocalParam(String); getModule returns it as is because it
                    // is not a String.
                    try {
                        module = new MethodCaller(null,
                            Palio.class.getDeclaredMethod("getLocalParam", new Class[] {String.class}),
                                new Object[] {param}, start);
                    } catch (NoSuchMethodException ex) {
                        throw new PalioException(Messages.getLabel("Compiler.MethodInvocation"), new StringBuffer(128).
                            append("palio.getLocalParam").
                            toString());
                    }
                    params = buildGetters();
                    break;
                }
            }
            assert ((method != null) && (params != null));
            assert ((module != null) || (state == OPERATOR));
        }

        /**
         * A non-null method marks the cache as built; module may stay null for OPERATOR.
         */
        private boolean isCacheBuild() {
            return (method != null);
        }

        /**
         * Module names are turned into module objects on each call; any other cached module object
         * is returned unchanged.
         */
        private Object getModule() throws PalioException {
            if (!isCacheBuild())
                buildCache();
            return (module instanceof String) ? PalioCompilerUtils.getModule((String)module) : module;
        }

        private Method getMethod() throws PalioException {
            if (!isCacheBuild())
                buildCache();
            return method;
        }

        private Object[] getParams() throws PalioException {
            if (!isCacheBuild())
                buildCache();
            return params;
        }

        /**
         * Looks up methodName on the class of the named module, matched against params. When
         * obligatory is false, a miss returns null so the caller can try another rule.
         */
        private Method matchMethod(String module, String methodName, Class params[], boolean obligatory) throws PalioException {
            Class moduleClass = PalioCompilerUtils.getModule(module).getClass();
            Method method = PalioCompilerUtils.matchMethod(moduleClass, methodName, params);
            if ((method == null) && obligatory)
                throw new PalioException(Messages.getLabel("Compiler.MethodInvocation"),
                                         ModuleManager.getNameForClass(moduleClass) + '.' + methodName);
            return method;
        }

        /**
         * Renders the node back as source-like text, used for the textual form of nested nodes.
         */
        public String toString() {
            StringBuffer buf = new StringBuffer();
            String names[];
            switch (state) {
                case LIST:
                    addToBuffer(buf, subExpressions, ';');
                    break;
                case ADD:
                    addToBuffer(buf, subExpressions, (boolean[])value, '+', '-');
                    break;
                case MULTIPLY:
                    addToBuffer(buf, subExpressions, (boolean[])value, '*', '/');
                    break;
                case LOCAL_PARAM_FUNCTION:
                    buf.append('@');
                    // falls through to print the call like a module function
                case MODULE_FUNCTION:
                    names = (String[])value;
                    if (names[0] != null)
                        buf.append(names[0]).append('.');
                    buf.append(names[1]).append('(');
                    addToBuffer(buf, subExpressions, ',');
                    buf.append(')');
                    break;
                case FUNCTION_BY_TABLE:
                    names = (String[])value;
                    if (names[0] != null)
                        buf.append(names[0]).append('.');
                    buf.append(names[1]).append("([");
                    addToBuffer(buf, subExpressions, ',');
                    buf.append("])");
                    break;
                case OPERATOR:
                    buf.append("Expression.").append(value).append('(');
                    addToBuffer(buf, subExpressions, ',');
                    buf.append(')');
                    break;
                case CLASS_CAST:
                    buf.append('(').append(value).append(')').append(subExpressions[0]);
                    break;
                case CONSTANT: {
                    Object value = ((Object[])this.value)[0];
                    if (value instanceof Object[]) {
                        buf.append('[');
                        addToBuffer(buf, (Object[])value, ',');
                        buf.append(']');
                    } else {
                        buf.append(value);
                    }
                    break;
                }
                case TABLE:
                    buf.append('[');
                    addToBuffer(buf, subExpressions, ',');
                    buf.append(']');
                    break;
                case GETTER:
                    buf.append(((Language.Getter)value).target);
                    break;
            }
            return buf.toString();
        }
    }

    /**
     * Adapts a result from another parser to an Expression node. The PREPROCESSOR marker becomes
     * an empty PalioCode constant, a LinkedList becomes a PalioCode constant, and a
     * Language.Getter becomes a GETTER node; anything else yields null, so the caller tries its
     * next alternative.
     */
    private ParseResult createExpressionResultFromExternal(ParseResult external, String exp, int from) {
        if (external == null)
            return null;
        Object value = external.result;
        if (value == PREPROCESSOR) {
            return new ParseResult(
                    new Expression(Expression.CONSTANT, null, new Object[]{new PalioCode(new LinkedList()), PalioCode.class}, from),
                    external.end);
        } else if (value instanceof LinkedList) {
            return new ParseResult(
                    new Expression(Expression.CONSTANT, null, new Object[]{new PalioCode((LinkedList)value), PalioCode.class}, from),
                    external.end);
        } else if (value instanceof Language.Getter) {
            return new ParseResult(
                    new Expression(Expression.GETTER, null, value, from),
                    external.end);
        }
        return null;
    }

    /**
     * Reads statements separated by ';', skipping comments, until none parses or no ';' follows.
     * When escapeChar is non-zero, the next character must be that terminator and is consumed;
     * when it is 0, the text must be used up. A single statement is returned as is; two or more
     * become a LIST node.
     */
    private ParseResult parseExpression(String exp, int start, int length, char escapeChar) throws PalioException {
        int from = start;
        LinkedList code = new LinkedList();
        while (true) {
            start = PalioCompilerUtils.endOfWhitespace(exp, start);
            Integer wasComment = parseComment(exp, start, length);
            if (wasComment != null) {
                start = wasComment;
                continue;
            }
            ParseResult result = parseInstruction(exp, start, length);
            if (result == null)
                break;
            code.add(result.result);
            start = result.end;
            start = PalioCompilerUtils.endOfWhitespace(exp, start);
            // Reaching the end while a terminator such as '}' is still expected means the block
            // was never closed.
            if (start >= length) {
                if (escapeChar != 0)
                    return null;
                break;
            }
            if (exp.charAt(start) == ';') {
                start += 1;
            } else {
                break;
            }
        }
        // Requires the terminator when text remains; at the end of the text, succeeds only when no
        // terminator was expected.
        if ((start < length) ? (exp.charAt(start++) != escapeChar) : (escapeChar != 0))
            return null;
        int size = code.size();
        if (size == 1) {
            return new ParseResult(code.get(0), start);
        } else {
            return new ParseResult(
                new Expression(Expression.LIST, (Expression[])code.toArray(new Expression[size]), null, from),
                start);
        }
    }

    /**
     * Returns the position just after a comment at start, or null if none begins there. A line
     * comment with no newline runs to length; an unterminated block comment returns null, so it is
     * not treated as a comment.
     */
    private static Integer parseComment(String exp, int start, int length) {
        if (start + 2 > length)
            return null;
        if (exp.charAt(start) != '/')
            return null;
        char nextChar = exp.charAt(start + 1);
        if (nextChar == '/') {
            int indexOfEnd = exp.indexOf('\n', start + 2);
            return (indexOfEnd != -1)
                    ? indexOfEnd + 1
                    : length;
        } else if (nextChar == '*') {
            int indexOfEnd = exp.indexOf("*/", start + 2);
            return (indexOfEnd != -1)
                    ? indexOfEnd + 2
                    : null;
        }
        return null;
    }

    /**
     * Order matters: assignments are tried before the base-language instruction and the getter, so
     * "x = 1" is not read as the getter x followed by stray text.
     */
    private ParseResult parseInstruction(String exp, int start, int length) throws PalioException {
        ParseResult result;
        if ((result = parseSetLocalInstruction(exp, start, length)) != null)
            return result;
        if ((result = parseSetInstruction(exp, start, length)) != null)
            return result;
        if ((result = parseCommonInstruction(exp, start, length)) != null)
            return result;
        return createExpressionResultFromExternal(parseGetter(exp, start), exp, start);
    }

    private ParseResult parseSetLocalInstruction(String exp, int start, int length) throws PalioException {
        int from = start;

        if ((start >= length) || (exp.charAt(start) != '@'))
            return null;

        start = PalioCompilerUtils.endOfWhitespace(exp, start);

        ParseResult result = parseName(exp, start);
        if (result == null)
            return null;
        Expression name = (Expression)result.result;

        int pos = result.end;
        if (pos >= length)
            return null;

        pos = PalioCompilerUtils.endOfWhitespace(exp, pos);

        Expression index = null;
        // Only a single index counts; for "[1, 2]" pos stays on '[' and the '=' test below fails.
        ParseResult indexResult = parseTable(exp, pos, length);
        if (indexResult != null) {
            Expression indexes[] = ((Expression)indexResult.result).subExpressions;
            if (indexes.length == 1) {
                index = indexes[0];
                pos = PalioCompilerUtils.endOfWhitespace(exp, indexResult.end);
            }
        }

        if ((pos >= length) || (exp.charAt(pos++) != '='))
            return null;

        pos = PalioCompilerUtils.endOfWhitespace(exp, pos);

        result = parseGetter(exp, pos);
        if (result == null)
            return null;

        Expression value = new Expression(Expression.GETTER, null, result.result, from);

        Expression params[] = (index != null)
            ? new Expression[] {name, value, index}
            : new Expression[] {name, value};
        // A name node is a String constant, so its getter is the name itself.
        String _name = (String)name.buildGetter();

        Class previous = Language.getLocalType(_name);
        Class _class = value.getReturnType();

        // An indexed assignment needs an existing array variable whose component type accepts the
        // value; its recorded type is not changed.
        if (index != null) {
            if (previous == null)
                throw new PalioException("Unknown local variable: " + _name);
            if (previous.getComponentType() == null)
                throw new PalioException("Expected type Object[] of local variable: " + _name);
            if (!previous.getComponentType().isAssignableFrom(_class))
                throw new PalioException("Cannot assign " + _class.getSimpleName() + " object " +
                    "to local variable array " + _name + " of type " + previous.getComponentType().getSimpleName());
        } else {
            // A plain assignment must fit the recorded type, and the recorded type is then
            // replaced by the value's type. Example: a variable recorded as Object and assigned a
            // Long is recorded as Long afterwards.
            if ((previous != null) && !previous.isAssignableFrom(_class))
                throw new PalioException("Cannot assign " + _class.getSimpleName() + " object " +
                    "to local variable " + name + " of type " + previous.getSimpleName());
            Language.setLocalType(_name, _class);
        }

        return new ParseResult(
            new Expression(
                Expression.MODULE_FUNCTION,
                params,
                new String[] {"palio", "setLocalParam"},
                from),
            result.end);
    }

    /**
     * Parses "name = value", optionally prefixed with '$', and "name[i] = value" into
     * palio.setParam(name, value[, index]); the index goes last. A missing '=' returns null.
     */
    private ParseResult parseSetInstruction(String exp, int start, int length) throws PalioException {
        int from = start;

        if (start >= length)
            return null;

        // The optional '$' and the position endOfWhitespace returns after it are skipped before
        // the name.
        if (exp.charAt(start) == '$')
            start = PalioCompilerUtils.endOfWhitespace(exp, start + 1);

        ParseResult result = parseName(exp, start);
        if (result == null)
            return null;
        Expression name = (Expression)result.result;

        int pos = result.end;
        if (pos >= length)
            return null;

        pos = PalioCompilerUtils.endOfWhitespace(exp, pos);

        Expression index = null;
        ParseResult indexResult = parseTable(exp, pos, length);
        if (indexResult != null) {
            Expression indexes[] = ((Expression)indexResult.result).subExpressions;
            if (indexes.length == 1) {
                index = indexes[0];
                pos = PalioCompilerUtils.endOfWhitespace(exp, indexResult.end);
            }
        }

        if ((pos >= length) || (exp.charAt(pos++) != '='))
            return null;

        pos = PalioCompilerUtils.endOfWhitespace(exp, pos);

        result = parseGetter(exp, pos);
        if (result == null)
            return null;

        Expression value = new Expression(Expression.GETTER, null, result.result, from);

        // The index, when present, is the third argument.
        Expression params[] = (index != null)
            ? new Expression[] {name, value, index}
            : new Expression[] {name, value};

        return new ParseResult(
            new Expression(
                Expression.MODULE_FUNCTION,
                params,
                new String[] {"palio", "setParam"},
                from),
            result.end);
    }

    /**
     * Statements the base language understands are read through its executable parser with no
     * terminator.
     */
    private ParseResult parseCommonInstruction(String exp, int start, int length) throws PalioException {
        return createExpressionResultFromExternal(super.parseExecutable(exp, start, (char)0), exp, start);
    }

    /**
     * Dispatches to the parser of the given level and hands it the next level number through the
     * post-increment. Levels 1 to 9 run from the weakest binding (conditional) to the strongest
     * (array indexing); any higher level parses a single item.
     */
    private ParseResult parsePriority(String exp, int start, int length, int priority) throws PalioException {
        switch (priority++) {
            case 1:
                return parseQuestion(exp, start, length, priority);
            case 2:
                return parseOrAnd(exp, true, start, length, priority);
            case 3:
                return parseOrAnd(exp, false, start, length, priority);
            case 4:
                return parseNot(exp, start, length, priority);
            case 5:
                return parseRelations(exp, start, length, priority);
            case 6:
                return parsePlusMinus(exp, start, length, priority);
            case 7:
                return parseMultiplyDivide(exp, start, length, priority);
            case 8:
                return parseClassCast(exp, start, length, priority);
            case 9:
                return parseArrayAccess(exp, start, length, priority);
            default:
                return parseSingleton(exp, start, length);
        }
    }

    /**
     * Parses "cond ? yes : no" into the getOneByCondition operator with the condition cast to
     * Boolean. If the '?' or ':' part is missing or fails to parse, only the condition is returned
     * and its end position is kept, so the rest is left for the caller.
     */
    private ParseResult parseQuestion(String exp, int start, int length, int nextPriority) throws PalioException {
        ParseResult question = parsePriority(exp, start, length, nextPriority);
        if (question == null)
            return null;

        int pos = PalioCompilerUtils.endOfWhitespace(exp, question.end);
        // At least one character must follow '?', otherwise there is no conditional.
        if ((pos + 1 >= length) || (exp.charAt(pos++) != '?'))
            return question;

        pos = PalioCompilerUtils.endOfWhitespace(exp, pos);
        ParseResult answerYes = parsePriority(exp, pos, length, nextPriority);
        if (answerYes == null)
            return question;

        pos = PalioCompilerUtils.endOfWhitespace(exp, answerYes.end);
        if ((pos + 1 >= length) || (exp.charAt(pos++) != ':'))
            return question;

        pos = PalioCompilerUtils.endOfWhitespace(exp, pos);
        ParseResult answerNo = parsePriority(exp, pos, length, nextPriority);
        if (answerNo == null)
            return question;

        return new ParseResult(
            new Expression(
                    Expression.OPERATOR,
                    new Expression[] {
                        ((Expression)question.result).classCastIfNeeded(Boolean.class),
                        (Expression)answerYes.result,
                        (Expression)answerNo.result
                    },
                    "getOneByCondition",
                    start),
            answerNo.end);
    }

    /**
     * Parses a chain joined by "||" (or is true) or "&&" into logic.or or logic.and over
     * Boolean-cast operands. start moves only past operands that parsed, so a trailing operator
     * with nothing after it stays unconsumed.
     */
    private ParseResult parseOrAnd(String exp, boolean or, int start, int length, int nextPriority) throws PalioException {
        int from = start;
        char c = or ? '|' : '&';
        LinkedList subEntities = new LinkedList();

        int pos = start;
        // Each loop test consumes the two operator characters; a single '|' or '&' ends the chain.
        // The pos + 2 < length test also needs one character after the operator.
        do {
            pos = PalioCompilerUtils.endOfWhitespace(exp, pos);
            ParseResult result = parsePriority(exp, pos, length, nextPriority);
            if (result == null)
                break;
            subEntities.addLast(result.result);
            start = result.end;
            pos = result.end;
            pos = PalioCompilerUtils.endOfWhitespace(exp, pos);
        } while ((pos + 2 < length) && (exp.charAt(pos++) == c) && (exp.charAt(pos++) == c));

        // A chain of one returns its operand unchanged with no cast.
        int size = subEntities.size();
        if (size == 0)
            return null;
        if (size == 1)
            return new ParseResult(subEntities.get(0), start);

        Expression sub[] = (Expression[])subEntities.toArray(new Expression[size]);
        for (int i = 0; i < sub.length; i++)
            sub[i] = sub[i].classCastIfNeeded(Boolean.class);

        // Two operands use a fixed two-argument call; three or more are passed as one table, e.g.
        // "a && b && c" becomes logic.and([a, b, c]).
        return new ParseResult(
            new Expression(
                (size == 2) ? Expression.MODULE_FUNCTION : Expression.FUNCTION_BY_TABLE,
                sub,
                new String[] {"logic", or ? "or" : "and"},
                from),
            start);
    }

    /**
     * A leading '!' wraps the next-level operand in logic.not with a Boolean cast; without '!' the
     * next level is parsed directly.
     */
    private ParseResult parseNot(String exp, int start, int length, int nextPriority) throws PalioException {
        int from = start;

        if (start >= length)
            return null;

        if (exp.charAt(start) != '!')
            return parsePriority(exp, start, length, nextPriority);

        start = PalioCompilerUtils.endOfWhitespace(exp, start + 1);

        ParseResult result = parsePriority(exp, start, length, nextPriority);
        if (result == null)
            return null;

        return new ParseResult(
            new Expression(
                Expression.MODULE_FUNCTION,
                new Expression[] {((Expression)result.result).classCastIfNeeded(Boolean.class)},
                new String[] {"logic", "not"},
                from),
            result.end);
    }

    /**
     * Parses "left op right" for one comparison into a logic method. With no operator, or no right
     * operand, the left operand is returned with its own end, so text after it stays unconsumed.
     */
    private ParseResult parseRelations(String exp, int start, int length, int nextPriority) throws PalioException {
        ParseResult left = parsePriority(exp, start, length, nextPriority);
        if (left == null)
            return null;

        int pos = PalioCompilerUtils.endOfWhitespace(exp, left.end);
        // Two characters are read below, so at least two must remain.
        if (pos + 1 >= length)
            return left;

        char c1 = exp.charAt(pos);
        char c2 = exp.charAt(pos + 1);

        String methodName = null;
        // Two-character operators are checked first so "<=" is not read as "<". Both "<>" and "!="
        // mean notEquals.
        if ((c1 == '>') && (c2 == '='))
            methodName = "biggerOrEquals";
        else if ((c1 == '<') && (c2 == '='))
            methodName = "lesserOrEquals";
        else if ((c1 == '<') && (c2 == '>'))
            methodName = "notEquals";
        else if ((c1 == '!') && (c2 == '='))
            methodName = "notEquals";
        else if ((c1 == '=') && (c2 == '='))
            methodName = "equals";

        // Example: "a < b" finds no two-character match, sets lesser and advances one character; a
        // lone "=" matches nothing and returns left unchanged.
        if (methodName == null) {
            if (c1 == '>')
                methodName = "bigger";
            else if (c1 == '<')
                methodName = "lesser";
            if (methodName == null)
                return left;
            pos++;
        } else {
            pos += 2;
        }

        pos = PalioCompilerUtils.endOfWhitespace(exp, pos);

        ParseResult right = parsePriority(exp, pos, length, nextPriority);
        if (right == null)
            return left;

        return new ParseResult(
                new Expression(
                        Expression.MODULE_FUNCTION,
                        new Expression[] {(Expression)left.result, (Expression)right.result},
                        new String[] {"logic", methodName},
                        start),
                right.end);
    }

    /**
     * Parses a + / - chain into an ADD node with one sign per operand. A single positive operand
     * is returned unwrapped; "-x" alone still yields an ADD node with one negative entry.
     */
    private ParseResult parsePlusMinus(String exp, int start, int length, int nextPriority) throws PalioException {
        int from = start;
        LinkedList subEntities = new LinkedList();

        boolean sign = true;

        int pos = start;
        // A leading '-' is taken as the sign of the first operand only if an operand parses after
        // it; that trial result is discarded and the operand is parsed again by the loop.
        // Otherwise pos returns to the '-' and the sign stays positive.
        if (exp.charAt(pos) == '-') {
            pos = PalioCompilerUtils.endOfWhitespace(exp, pos + 1);
            ParseResult result = parsePriority(exp, pos, length, nextPriority);
            if (result != null) {
                sign = false;
                start++;
            }
            pos = start;
        }

        // Example: "a - b + c" yields operands a, b, c with signs [true, false, true]; start
        // always ends after the last operand parsed.
        while (true) {
            pos = PalioCompilerUtils.endOfWhitespace(exp, pos);
            ParseResult result = parsePriority(exp, pos, length, nextPriority);
            if (result == null)
                break;

            subEntities.addLast(new ArithmeticalEntity((Expression)result.result, sign));
            start = result.end;
            pos = result.end;

            pos = PalioCompilerUtils.endOfWhitespace(exp, pos);
            if (pos >= length)
                break;

            char c = exp.charAt(pos);
            if ((c == '+') || (c == '-')) {
                sign = c == '+';
                pos++;
            } else {
                break;
            }
        }

        int size = subEntities.size();
        if (size == 0)
            return null;
        // Only an unsigned single operand can skip the ADD node.
        if ((size == 1) && sign)
            return new ParseResult(((ArithmeticalEntity)subEntities.get(0)).expression, start);

        Expression subExpressions[] = new Expression[size];
        boolean flags[] = new boolean[size];
        int j = 0;
        for (Iterator i = subEntities.iterator(); i.hasNext();) {
            ArithmeticalEntity arithmeticalEntity = (ArithmeticalEntity)i.next();
            subExpressions[j] = arithmeticalEntity.expression;
            flags[j] = arithmeticalEntity.positive;
            j++;
        }

        return new ParseResult(
            new Expression(
                Expression.ADD,
                subExpressions,
                flags,
                from),
            start);
    }

    /**
     * Parses a * and / chain into a MULTIPLY node in the same way as the + / - chain, with true
     * meaning '*'. There is no leading-sign form, so a single operand is always returned
     * unwrapped.
     */
    private ParseResult parseMultiplyDivide(String exp, int start, int length, int nextPriority) throws PalioException {
        int from = start;
        LinkedList subEntities = new LinkedList();

        boolean sign = true;

        int pos = start;
        while (true) {
            pos = PalioCompilerUtils.endOfWhitespace(exp, pos);
            ParseResult result = parsePriority(exp, pos, length, nextPriority);
            if (result == null)
                break;

            subEntities.addLast(new ArithmeticalEntity((Expression)result.result, sign));
            start = result.end;
            pos = result.end;

            pos = PalioCompilerUtils.endOfWhitespace(exp, pos);
            if (pos >= length)
                break;

            char c = exp.charAt(pos);
            if ((c == '*') || (c == '/')) {
                sign = c == '*';
                pos++;
            } else {
                break;
            }
        }

        int size = subEntities.size();
        if (size == 0)
            return null;
        if (size == 1)
            return new ParseResult(((ArithmeticalEntity)subEntities.get(0)).expression, start);

        Expression subExpressions[] = new Expression[size];
        boolean flags[] = new boolean[size];
        int j = 0;
        for (Iterator i = subEntities.iterator(); i.hasNext();) {
            ArithmeticalEntity arithmeticalEntity = (ArithmeticalEntity)i.next();
            subExpressions[j] = arithmeticalEntity.expression;
            flags[j] = arithmeticalEntity.positive;
            j++;
        }

        return new ParseResult(
            new Expression(
                Expression.MULTIPLY,
                subExpressions,
                flags,
                from),
            start);
    }

    /**
     * An optional cast prefix recognised by PalioCompilerUtils.parseClassCast changes the reported
     * type of the following operand through classCastIfNeeded.
     */
    private ParseResult parseClassCast(String exp, int start, int length, int nextPriority) throws PalioException {
        ParseResult cast = PalioCompilerUtils.parseClassCast(exp, start, length);
        if (cast != null)
            start = PalioCompilerUtils.endOfWhitespace(exp, cast.end);

        if (start >= length)
            return null;

        ParseResult result = parsePriority(exp, start, length, nextPriority);
        if (result == null)
            return null;

        Expression x = (Expression)result.result;

        return new ParseResult(
                cast != null ? x.classCastIfNeeded((Class)cast.result) : x,
                result.end);
    }

    /**
     * Parses "x[i]" into the getOneFromTable operator, casting x to Object[] and i to Long. No
     * index, or a list of other than one element, returns x alone so the bracket is left
     * unconsumed.
     */
    private ParseResult parseArrayAccess(String exp, int start, int length, int nextPriority) throws PalioException {
        int from = start;
        ParseResult array = parsePriority(exp, start, length, nextPriority);
        if (array == null)
            return null;

        start = PalioCompilerUtils.endOfWhitespace(exp, array.end);

        ParseResult index = parseTable(exp, start, length);
        if (index == null)
            return array;

        Expression indexes[] = ((Expression)index.result).subExpressions;
        if (indexes.length != 1)
            return array;

        return new ParseResult(
            new Expression(
                Expression.OPERATOR,
                new Expression[] {
                    ((Expression)array.result).classCastIfNeeded(Object[].class),
                    indexes[0].classCastIfNeeded(Long.class)
                },
                "getOneFromTable",
                from),
            index.end);
    }

    /**
     * Tries each single-item form in order and returns the first that parses. Function calls and
     * the predefined constants come before parseParam, which accepts any bare word, so "f(" and
     * "true" are not read as parameter names.
     */
    private ParseResult parseSingleton(String exp, int start, int length) throws PalioException {
        ParseResult result = parseLocalParamFunction(exp, start, length);
        if (result == null)
            result = parseFunction(exp, start, length);
        if (result == null)
            result = parsePredefinedConstant(exp, start);
        if (result == null)
            result = parseLocalParam(exp, start, length);
        if (result == null)
            result = parseParam(exp, start, length);
        if (result == null)
            result = parseString(exp, start, length);
        if (result == null)
            result = parseObject(exp, start, length);
        if (result == null)
            result = parseBrackets(exp, start, length);
        if (result == null)
            result = parseTable(exp, start, length);
        if (result == null)
            result = parsePalioCode(exp, start, length);
        if (result == null)
            result = parseCommonCode(exp, start, length);
        return result;
    }

    /**
     * Recognises null, true and false as whole words, ignoring case, e.g. "TRUE" becomes the
     * Boolean.TRUE constant.
     */
    private ParseResult parsePredefinedConstant(String exp, int start) {
        int end = PalioCompilerUtils.endOfWord(exp, start);
        if (end <= start)
            return null;

        String constant = exp.substring(start, end).toLowerCase();
        if (constant.equals("null"))
            return new ParseResult(
                new Expression(Expression.CONSTANT, null, new Object[] {null, Object.class}, start),
                end);
        if (constant.equals("false"))
            return new ParseResult(
                new Expression(Expression.CONSTANT, null, new Object[] {Boolean.FALSE, Boolean.class}, start),
                end);
        if (constant.equals("true"))
            return new ParseResult(
                new Expression(Expression.CONSTANT, null, new Object[] {Boolean.TRUE, Boolean.class}, start),
                end);

        return null;
    }

    /**
     * Parses "name(args)" or "module.name(args)" into a MODULE_FUNCTION node with a null module
     * when none is given. Each argument is a full getter wrapped in a GETTER node; arguments are
     * separated by commas.
     */
    private ParseResult parseFunction(String exp, int start, int length) throws PalioException {
        int from = start;

        int end = PalioCompilerUtils.endOfWord(exp, start);
        // At least one character must follow the word, since it is then read for '.' or '('.
        if ((end <= start) || (end + 1 >= length))
            return null;

        String moduleName = null;
        String methodName = exp.substring(start, end);

        if (exp.charAt(end) == '.') {
            start = end + 1;
            end = PalioCompilerUtils.endOfWord(exp, start);

            if ((end <= start) || (end + 1 >= length))
                return null;

            moduleName = methodName;
            methodName = exp.substring(start, end);
        }

        end = PalioCompilerUtils.endOfWhitespace(exp, end);
        if (exp.charAt(end) != '(')
            return null;

        LinkedList list = new LinkedList();

        start = end + 1;
        int pos = start;
        // The loop stops at the first argument that fails to parse. Example: in "f(a,)" parsing
        // stops after the comma, start is still after a, and the ',' found there fails the ')'
        // test, so the call is rejected.
        do {
            pos = PalioCompilerUtils.endOfWhitespace(exp, pos);
            ParseResult param = parseGetter(exp, pos);
            if (param == null)
                break;
            list.add(
                    new Expression(
                            Expression.GETTER,
                            null,
                            param.result,
                            from));
            start = param.end;
            pos = param.end;
            pos = PalioCompilerUtils.endOfWhitespace(exp, pos);
        } while ((pos < length) && (exp.charAt(pos++) == ','));

        // start, not pos, points after the last argument parsed, so the closing ')' must come
        // right after it.
        start = PalioCompilerUtils.endOfWhitespace(exp, start);

        if ((start >= length) || (exp.charAt(start++) != ')'))
            return null;

        return new ParseResult(
            new Expression(
                Expression.MODULE_FUNCTION,
                (Expression[])list.toArray(new Expression[list.size()]),
                new String[] {moduleName, methodName},
                from),
            start);
    }

    private ParseResult parseLocalParamFunction(String exp, int start, int length) throws PalioException {
        int from = start;

        if ((start >= exp.length()) || (exp.charAt(start) != '@'))
            return null;

        start = PalioCompilerUtils.endOfWhitespace(exp, start);

        int end = PalioCompilerUtils.endOfWord(exp, start);
        if ((end <= start) || (end + 1 >= length))
            return null;

        String paramName = null;
        String methodName = exp.substring(start, end);

        if (exp.charAt(end) != '.')
            return null;

        start = end + 1;
        end = PalioCompilerUtils.endOfWord(exp, start);

        if ((end <= start) || (end + 1 >= length))
            return null;

        paramName = methodName;
        methodName = exp.substring(start, end);

        end = PalioCompilerUtils.endOfWhitespace(exp, end);
        if (exp.charAt(end) != '(')
            return null;

        LinkedList list = new LinkedList();

        start = end + 1;
        int pos = start;
        do {
            pos = PalioCompilerUtils.endOfWhitespace(exp, pos);
            ParseResult param = parseGetter(exp, pos);
            if (param == null)
                break;
            list.add(
                    new Expression(
                            Expression.GETTER,
                            null,
                            param.result,
                            from));
            start = param.end;
            pos = param.end;
            pos = PalioCompilerUtils.endOfWhitespace(exp, pos);
        } while ((pos < length) && (exp.charAt(pos++) == ','));

        start = PalioCompilerUtils.endOfWhitespace(exp, start);

        if ((start >= length) || (exp.charAt(start++) != ')'))
            return null;

        return new ParseResult(
            new Expression(
                Expression.LOCAL_PARAM_FUNCTION,
                (Expression[])list.toArray(new Expression[list.size()]),
                new String[] {paramName, methodName},
                from),
            start);
    }

    /**
     * Reads one word as a String constant node through ConstantsCache.cache; returns null when no
     * word starts at start.
     */
    private ParseResult parseName(String exp, int start) {
        int end = PalioCompilerUtils.endOfWord(exp, start);
        return end > start
            ? new ParseResult(
                new Expression(
                    Expression.CONSTANT,
                    null,
                    new Object[] {ConstantsCache.cache(exp.substring(start, end)), String.class},
                    start),
                end)
            : null;
    }

    private ParseResult parseLocalParam(String exp, int start, int length) throws PalioException {
        int from = start;

        if ((start >= length) || (exp.charAt(start) != '@'))
            return null;

        start = PalioCompilerUtils.endOfWhitespace(exp, start);

        ParseResult result = parseName(exp, start);
        if (result == null)
            return null;

        int pos = result.end;

        pos = PalioCompilerUtils.endOfWhitespace(exp, pos);

        ParseResult index = parseTable(exp, pos, length);

        String name = (String)((Expression)result.result).buildGetter();
        Class _class = Language.getLocalType(name);

        if (_class == null)
            throw new PalioException("Unknown local variable: " + name);

        if (index == null) {
            return new ParseResult(
                new Expression(
                    Expression.MODULE_FUNCTION,
                    new Expression[] {(Expression)result.result},
                    new String[] {"palio", "getLocalParam"},
                    from)
                    .classCastIfNeeded(_class),
                result.end);
        } else {
            // Checks that the recorded type can be assigned to Object[], the form the indexed read
            // expects.
            if (!Object[].class.isAssignableFrom(_class))
                throw new PalioException("Expected type Object[] of local variable: " + name);

            Expression indexes[] = ((Expression)index.result).subExpressions;
            if (indexes.length == 1) {
                return new ParseResult(
                    new Expression(
                        Expression.MODULE_FUNCTION,
                        new Expression[] {(Expression)result.result, indexes[0].classCastIfNeeded(Long.class)},
                        new String[] {"palio", "getLocalParam"},
                        from),
                    index.end);
            }
        }
        return null;
    }

    /**
     * Parses a parameter read: "name" becomes getParam(name), "name[]" getParamTable(name) and
     * "name[i]" getParam(name, i as Long). With two or more indexes nothing is returned, so later
     * single-item forms are tried.
     */
    private ParseResult parseParam(String exp, int start, int length) throws PalioException {
        ParseResult result = parseName(exp, start);
        if (result == null)
            return null;

        int pos = result.end;

        pos = PalioCompilerUtils.endOfWhitespace(exp, pos);

        ParseResult index = parseTable(exp, pos, length);
        if (index == null) {
            return new ParseResult(
                new Expression(
                    Expression.MODULE_FUNCTION,
                    new Expression[] {(Expression)result.result},
                    new String[] {"palio", "getParam"},
                    start),
                result.end);
        } else {
            Expression indexes[] = ((Expression)index.result).subExpressions;
            if (indexes.length == 0) {
                return new ParseResult(
                    new Expression(
                        Expression.MODULE_FUNCTION,
                        new Expression[] {(Expression)result.result},
                        new String[] {"palio", "getParamTable"},
                        start),
                    index.end);
            } else if (indexes.length == 1) {
                return new ParseResult(
                    new Expression(
                        Expression.MODULE_FUNCTION,
                        new Expression[] {(Expression)result.result, indexes[0].classCastIfNeeded(Long.class)},
                        new String[] {"palio", "getParam"},
                        start),
                    index.end);
            }
        }
        return null;
    }

    /**
     * A string literal recognised by PalioCompilerUtils.parseString becomes a String constant.
     */
    private ParseResult parseString(String exp, int start, int length) {
        ParseResult result = PalioCompilerUtils.parseString(exp, start, length);
        return (result == null)
            ? null
            : new ParseResult(
                new Expression(Expression.CONSTANT, null, new Object[] {result.result, String.class}, start),
                result.end);
    }

    /**
     * Reads a Long literal up to the first delimiter after start, or to the end of the text. The
     * first character is included even if it is a delimiter, e.g. "42)" yields 42 with end at ')';
     * text that is not a valid long returns null.
     */
    private ParseResult parseObject(String exp, int start, int length) {
        try {
            int end = PalioCompilerUtils.indexOfAnyLetter(exp, " \r\t\f\n<=>!%?:+-*/)];},", start + 1);
            if (end == -1)
                end = length;
            return new ParseResult(
                new Expression(Expression.CONSTANT, null, new Object[] {ConstantsCache.cache(Long.valueOf(exp.substring(start, end))), Long.class}, start),
                end);
        } catch (NumberFormatException ex) {
            // not a number literal
        }
        return null;
    }

    /**
     * Parses "( expr )" and returns the inner getter as a GETTER node; the node's start is the
     * first position after '(' and the position endOfWhitespace returns.
     */
    private ParseResult parseBrackets(String exp, int start, int length) throws PalioException {
        if (start >= length)
            return null;
        if (exp.charAt(start++) != '(')
            return null;

        start = PalioCompilerUtils.endOfWhitespace(exp, start);

        int from = start;
        ParseResult wrappedValue = parseGetter(exp, start);
        if (wrappedValue == null)
            return null;

        start = wrappedValue.end;

        start = PalioCompilerUtils.endOfWhitespace(exp, start);
        if ((start >= length) || (exp.charAt(start++) != ')'))
            return null;

        return createExpressionResultFromExternal(new ParseResult(wrappedValue.result, start), exp, from);
    }

    /**
     * Parses "[a, b, ...]" into a TABLE node of GETTER elements; "[]" gives an empty table. It
     * also serves as the index syntax for assignments and reads, where callers look only at the
     * element count.
     */
    private ParseResult parseTable(String exp, int start, int length) throws PalioException {
        int from = start;
        if (start >= length)
            return null;

        if (exp.charAt(start++) != '[')
            return null;

        LinkedList list = new LinkedList();

        // Like the argument loop of parseFunction, a trailing comma leaves start after the last
        // element, so the ']' test fails.
        int pos = start;
        do {
            pos = PalioCompilerUtils.endOfWhitespace(exp, pos);
            ParseResult param = parseGetter(exp, pos);
            if (param == null)
                break;
            list.add(
                    new Expression(
                            Expression.GETTER,
                            null,
                            param.result,
                            from));
            start = param.end;
            pos = param.end;
            pos = PalioCompilerUtils.endOfWhitespace(exp, pos);
        } while ((pos < length) && (exp.charAt(pos++) == ','));

        start = PalioCompilerUtils.endOfWhitespace(exp, start);

        if ((start >= length) || (exp.charAt(start++) != ']'))
            return null;

        return new ParseResult(
            new Expression(
                Expression.TABLE,
                (Expression[])list.toArray(new Expression[list.size()]),
                null,
                from),
            start);
    }

    /**
     * A braced block "{...}" is parsed as a statement list that must end with '}'.
     */
    private ParseResult parsePalioCode(String exp, int start, int length) throws PalioException {
        if (start >= length)
            return null;
        if (exp.charAt(start++) != '{')
            return null;
        return createExpressionResultFromExternal(parseExecutable(exp, start, '}'), exp, start);
    }

    /**
     * Last resort: hand the text to the base language's getter parser.
     */
    private ParseResult parseCommonCode(String exp, int start, int length) throws PalioException {
        return createExpressionResultFromExternal(super.parseGetter(exp, start), exp, start);
    }

    /**
     * Static cache of operator name to Method, shared by every instance and filled on first use.
     */
    private static final HashMap operatorsCache = new HashMap(53);

    private static Method getOperatorMethod(String operator) {
        Method value = (Method)operatorsCache.get(operator);
        if (value == null)
            operatorsCache.put(operator, value = createOperatorMethod(operator));
        return value;
    }

    /**
     * Operators are looked up as methods of this class with the signature given by
     * getParamsForOperator.
     */
    private static Method createOperatorMethod(String operator) {
        return PalioCompilerUtils.matchMethod(SuperPalioLanguage.class, operator, getParamsForOperator(operator));
    }

    /**
     * Only the two operators below are known; any other name throws IllegalArgumentException.
     */
    private static Class[] getParamsForOperator(String operator) {
        if (operator.equals("getOneFromTable"))
            return new Class[]{Object[].class, Long.class};
        if (operator.equals("getOneByCondition"))
            return new Class[]{Boolean.class, Object.class, Object.class};
        throw new IllegalArgumentException(operator);
    }

    /**
     * Runtime helper for "x[i]": returns the element, or null when the table is null or the index
     * is past the end. Example: a table of 3 with index 3 gives null. The Long is narrowed with
     * intValue.
     */
    public static Object getOneFromTable(Object table[], Long index) {
        int intNr = index.intValue();
        return ((table != null) && (table.length > intNr)) ? table[intNr] : null;
    }

    /**
     * Runtime helper for "c ? a : b": a null condition counts as false, so objectFalse is
     * returned.
     */
    public static Object getOneByCondition(Boolean condition, Object objectTrue, Object objectFalse) {
        return ((condition == null) || !condition.booleanValue()) ? objectFalse : objectTrue;
    }

}
