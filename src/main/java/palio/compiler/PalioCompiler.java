package palio.compiler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.compiler.parser.Language;

public final class PalioCompiler
{
    /**
     * Executes the compiled tag (or just text for plain text files), with 'try handling'.
     * @param code the compiled tag tree
     */
    public static final void tryExecute(LinkedList code) throws PalioException {
        MethodCaller.enableTryHandling();
        try { execute(code); } finally { MethodCaller.disableTryHandling(); }
    }

    /**
     * Executes the compiled tag (or just text for plain text files) into String.
     * @param code the compiled tag tree
     */
    public static String executeToBuffer(LinkedList code) throws PalioException {
        StringWriter writer = new StringWriter();
        PrintWriter pwriter = new PrintWriter(writer);

        Current current = Instance.getCurrent();

        PrintWriter previous = current.getWriter();
        current.setWriter(pwriter);

        try {
            executeAsObject(code);
        } finally {
            current.setWriter(previous);
        }

        pwriter.flush();
        pwriter.close();
                
        return writer.toString();
    }

    /**
     * Executes the compiled tag (or just text for plain text files).
     * @param code the compiled tag tree
     */
    public static void executeAsPage(LinkedList code) throws PalioException {
        try {
            execute(code);
        } catch (ReturnException ignored)
        {
            // return; exception is the same as end of file - no output
        }
    }

    /**
     * Executes the compiled tag (or just text for plain text files).
     * @param code the compiled tag tree
     */
    public static Object executeAsObject(LinkedList code) throws PalioException {
        try {
            execute(code);
            //+ assertion: return value = null
            return null;
        }
        catch (ReturnException e)
        {
            if (e.isExit()) throw e; // exit stops the execution
            //+ assertion: returned value is set, this is not exit()
            return e.getReturnedValue();
        }
    }

    /**
     * Executes the compiled code tree, writing its output to the current writer. The return values of
     * {@link MethodCaller} instances are formatted in standard way:
     * <ul><li>if value is a {@link Date} then the value is formated using Instance default DateFormat,</li>
     * <li>if value is an array of Objects, every value returned is formated in the same way,</li>
     * <li>otherwise the value is written as default object to string conversion "+ object".</li>
     * </ul>
     *
     * @param code the compiled code string tree.
     */
    public static void execute(LinkedList code) throws PalioException {
        final Current current = Instance.getCurrent();
        final PrintWriter writer = current.getWriter();

        for (Iterator iter = code.iterator(); iter.hasNext();) {
            Object obj = iter.next();

            if (obj instanceof MethodCaller) {
                Object result = ((MethodCaller) obj).invoke();
                if (result != null && writer != null && !(obj instanceof MethodCallerNoOutput)) {
                    printValue(writer, result);
                }
                continue;
            }

            if (obj instanceof PObjectByIdCaller) {
                Object result = ((PObjectByIdCaller) obj).execute();
                if (result != null && writer != null) {
                    printValue(writer, result);
                }
                continue;
            }

            if (obj instanceof PObjectByCodeCaller) {
                Object result = ((PObjectByCodeCaller) obj).execute();
                if (result != null && writer != null) {
                    printValue(writer, result);
                }
                continue;
            }
                
            if (obj instanceof LinkedList) {
                execute( (LinkedList) obj);
                continue;
            }

            if (obj instanceof PalioCode) {
                execute(((PalioCode) obj).code);
                continue;
            }

            // Here we assume obj is a plain text output.
            // compression of text is done on compilation level
            if (writer != null) {
                writer.print(obj);
            }
        }
    }
    
    private static final void printValue(PrintWriter writer, Object result) {
        if (result instanceof Date) writer.print(Instance.getCurrent().getInstance().getDateFormat().format((Date) result));
        else if (result instanceof Object[]) {
            Object[] elements = (Object[]) result;

            writer.print('[');
            int len = elements.length;
            int lastIndex = len - 1;

            for (int i = 0; i < len; i++) {
                printValue(writer, elements[i]);
                if (i != lastIndex) writer.print(" ; ");
            }

            writer.print(']');

        } else {
            writer.print(result);
        }
    }

    /** Stores positions of the line breaks of the compiled code. */
    static final ThreadLocal<LinkedList<Integer>> _lines = new ThreadLocal<LinkedList<Integer>>();

    /**
     * Compiles protected code tree.
     * @param exp the code to compile
     * @param compress if non-palio text should be compressed
     * @return the LinkedList with result
     */
    public static LinkedList compileTag(String exp, boolean compress) throws PalioException {
        return compileTag(exp, compress, null);
    }

    /**
     * Compiles protected code tree.
     * @param exp the code to compile
     * @param compress if non-palio text should be compressed
     * @param objectID the ID of the compiled object, or <code>null</code> to use the current one
     * @return the LinkedList with result
     */
    public static LinkedList compileTag(String exp, boolean compress, Long objectID) throws PalioException {
        Language.getAndClearLocalTypes();
        Language.clearImports();
        Language.setCompression(compress);
        if (objectID != null) Language.setCompiledObject(objectID);
        else if (Instance.getCurrent() != null) Language.setCompiledObject(Instance.getCurrent().getObjectID());
        else Language.setCompiledObject(null);

        // recording line positions
        LinkedList<Integer> lines = new LinkedList<Integer>();
        _lines.set(lines);
        int lastBreak = -1;
        for (int pos = exp.length(), i; ((i = exp.indexOf('\n', lastBreak+1)) != -1) && i < pos; lines.add(lastBreak = i)) {}

        final LinkedList code = (LinkedList) Language.htmlPalioLanguage.parseExecutable(exp, 0, '\0').result;
        _lines.set(null);

        return code;
    }

}
