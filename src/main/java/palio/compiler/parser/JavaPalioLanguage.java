/*
 * Turns a span of embedded Java source into something the compiler can call later. parseCore scans
 * the text up to the escape character, copying Java verbatim and passing other fragments to the
 * superclass parser, whose results become calls through numbered _callable_ fields. The gathered
 * code becomes the body of invoke() in a uniquely named stub class, which is written to the system
 * temp directory, compiled with javac, checked by PalioSecurity and loaded through a loader rooted
 * at that directory. Success yields a ParseResult holding a MethodCaller on a new stub object. Any
 * failure yields a ParseResult whose result is HTML <pre> text holding compiler output, security
 * errors or a stack trace.
 */
package palio.compiler.parser;

import com.sun.tools.javac.Main;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import palio.Instance;
import palio.PalioException;
import palio.PalioSecurity;
import palio.compiler.MethodCaller;
import palio.compiler.PalioCompilerUtils;
import palio.compiler.ParseResult;
import palio.config.PalioConfig;

/**
 * Language that compiles embedded Java code into a temporary class and invokes it.
 */
public class JavaPalioLanguage extends PalioLanguage {

	public JavaPalioLanguage() {
		super();
	}


	/* (non-Javadoc)
	 * @see palio.compiler.parser.PalioLanguage#parseExecutable(java.lang.String, int, char)
	 */
	@Override
	public ParseResult parseExecutable(String exp, int start, char escapeChar) throws PalioException {
		// Parses from start to the end of exp; a null from parseCore goes straight to
		// createGenericExecutable.
		return createGenericExecutable(parseCore(exp, start, exp.length(), escapeChar));
	}


	/* (non-Javadoc)
	 * @see palio.compiler.parser.PalioLanguage#parseGetter(java.lang.String, int)
	 */
	@Override
	public ParseResult parseGetter(String exp, int start) throws PalioException {
		// Not expected to be called.
		assert false;
		return null;
	}

	/**
	 * Sequence shared by all instances for stub class names; it is only incremented under the
	 * class lock, so concurrent parses get distinct names.
	 */
	private static int counter = 0;

	private ClassLoader loader = null;

	/**
	 * Lazily builds one loader per language object that searches the temp directory, where javac
	 * writes stub classes, and delegates to this class's loader so stub code can resolve palio
	 * types.
	 */
	private ClassLoader getExtendedClassLoader() throws MalformedURLException {
		if (loader == null)
			loader = new URLClassLoader(new URL[] {
				new File(System.getProperty("java.io.tmpdir")).toURL()}, getClass()
					.getClassLoader());
		return loader;
	}


	/**
	 * Returns null if escapeChar is nonzero and the text ends before it, or if a string literal
	 * has no closing quote.
	 */
	private ParseResult parseCore(String exp, int start, int length, char escapeChar) throws PalioException {
		final int from = start;

		StringBuffer javaCode = new StringBuffer(2048);
		LinkedList callables = new LinkedList();

		int openedBrackets = 0;
		while (true) {
			if (start >= length) {
				if (escapeChar != 0)
					return null;
				else
					break;
			}
			char sign = exp.charAt(start);
			// The escape character ends the fragment only at bracket depth zero, so with escape
			// '}' the inner brace of "{ x }" is treated as code, not as the end.
			if (openedBrackets <= 0 && escapeChar == sign)
				break;
			switch (sign) {
				// String literals are copied whole so that brackets or the escape character inside
				// them are not counted; end is the closing quote's index, hence ++end.
				case '"':
					int end = PalioCompilerUtils.endOfString(exp, start);
					if (end == -1)
						return null;
					javaCode.append(exp.substring(start, ++end));
					start = end;
					continue;
				case '{':
				case '[':
				case '(':
					++openedBrackets;
					break;
				case '}':
				case ']':
				case ')':
					--openedBrackets;
					break;
				default:
					// If the superclass parser recognizes a construct here, its extent is skipped
					// and a non-preprocessor result is stored in order and replaced by a call
					// through the next field, e.g. the second one becomes
					// PalioCompiler.execute((LinkedList)_callable_2);. Otherwise the character is
					// copied as is.
					ParseResult common = super.parseExecutable(exp, start, (char) 0);
					if (common != null) {
						start = common.end;
						if (common.result != null && common.result != PREPROCESSOR) {
							String executableCode = "PalioCompiler.execute((LinkedList)_callable_" + (callables.size() + 1) + ");";
							callables.addLast(common.result);
							javaCode.append(executableCode);
						}
						continue;
					}
					break;
			}
			javaCode.append(sign);
			++start;
		}
		assert openedBrackets == 0;
		// Skip the closing escape character
		++start;

		final String javaName;
		// The class lock makes the increment and read of counter atomic across threads.
		synchronized (JavaPalioLanguage.class) {
			javaName = "JavaStub" + (++counter);
		}

		FileWriter writer = null;
		File sourceFile = null;
		// Creating source file describing Java class
		final String tmpDir = System.getProperty("java.io.tmpdir");
		final String[] compilerParams;
		try {
			sourceFile = new File(tmpDir, javaName + ".java");
			writer = new FileWriter(sourceFile);
			// No -d option is given, so javac writes the .class files next to the source in the
			// temp directory, where the extended loader looks for them.
			compilerParams = new String[] {"-source", "1.8", "-target", "1.8", "-classpath",
				PalioConfig.getClasspath(), sourceFile.getAbsolutePath()};
			writer.write(
					"/*\n" +
					" * This java source file was generated automatically by evvoTix Server.\n" +
					" * This is temporary file, that is to be automatically deleted.\n" +
					" */\n" +
					"\n" +
					"import java.util.*;\n" +
					"import java.io.*;\n" +
					"import java.math.BigDecimal;\n" +
					"import java.sql.Blob;\n" +
					"import java.sql.Clob;\n" +
					"\n" +
					"import palio.*;\n" +
					"import palio.compiler.*;\n" +
					"import palio.connectors.*;\n" +
					"import palio.modules.*;\n" +

					"\n" +
					"public class " + javaName + " {\n" +
					"\n" +
					"\tprivate final Instance instance;\n" +
					"\n");
			// Field numbers follow list order, matching the iterator assignments in the generated
			// constructor and the _callable_N calls in javaCode.
			int callableCount = callables.size();
			for (int i = 1; i <= callableCount; ++i) {
				writer.write("\tprivate final Object _callable_");
				writer.write(Integer.toString(i));
				writer.write(";\n");
			}

			if (!callables.isEmpty())
				writer.write('\n');

			writer.write("\tpublic " + javaName + "(Instance instance, LinkedList callables) {\n" +
					"\t\tthis.instance = instance;\n");
			// With no callables the constructor is passed null (see the newInstance call below),
			// which the generated assert expects.
			if (callables.isEmpty())
				writer.write("\t\tassert callables == null;\n");
			else {
				writer.write("\n\t\tIterator callableIterator = callables.iterator();\n");
				for (int i = 1, callableTotal = callables.size(); i <= callableTotal; ++i) {
					writer.write("\t\t_callable_");
					writer.write(Integer.toString(i));
					writer.write(" = callableIterator.next();\n");
				}
				writer.write("\t\tassert !callableIterator.hasNext();\n");
			}
			writer.write("\t}\n\n" +
					"\tpublic void invoke() throws PalioException { ");
			writer.write(javaCode.toString());
			writer.write(" }\n\n}");
			writer.write("\n/**\n Compilation parameters:");
			writer.write(Arrays.toString(compilerParams));
			writer.write("\n*/");
			writer.close();

		} catch (IOException e) {
			// On a write failure the partial file is closed and removed before the exception is
			// turned into an error result.
			try {
				if (writer != null)
					writer.close();
				if (sourceFile != null)
					sourceFile.delete();
			} catch (IOException serious) {
			}
 			return generateParseResule(e, start);
		}

		StringWriter compilationOutput = new StringWriter();

		int compileReturnCode = 0;
		PrintWriter compilationWriter = new PrintWriter(compilationOutput);
		try {
			// Main.compile returns nonzero on failure; its diagnostics are captured in
			// compilationOutput.
			compileReturnCode = Main.compile(compilerParams, compilationWriter);
		} finally {
			compilationWriter.close();
		}
		try {
			// The source file is removed whether or not compilation succeeded.
			sourceFile.delete();
		} catch (Exception e) {
		}

		if (compileReturnCode != 0) {
			StringBuffer buffer = compilationOutput.getBuffer();
			buffer.insert(0, "<pre>\n");
			buffer.append("\n</pre>");
			return new ParseResult(buffer.toString(), start);
		}

		try {
			// Tests security permissions, of the nested and anonymous classes too.
			final Instance.InstanceType instanceType = Instance.getCurrent().getInstance().getInstanceType();
			List<String> errors = PalioSecurity.canExecuteJavaByteCode(new File(tmpDir, javaName + ".class"), instanceType);
			// javac names nested and anonymous classes with a javaName$ prefix, so they are found
			// by listing the temp directory.
			for (File nested : new File(tmpDir).listFiles((dir, name) -> name.startsWith(javaName + "$") && name.endsWith(".class")))
				if (errors == null)
					errors = PalioSecurity.canExecuteJavaByteCode(nested, instanceType);
			if (errors != null && !errors.isEmpty()) {
				StringBuffer buffer = compilationOutput.getBuffer();
				buffer.insert(0, "<pre>\n");

				for (String error : errors) {
					buffer.append("Violation of security restriction: ").append(error).append('\n');
				}

				buffer.append("\n</pre>");
				return new ParseResult(buffer.toString(), start);
			}
		} catch (IOException e) {
			return generateParseResule(e, start);
		}

		try {
			// Loading with the extended loader reads the stub from the temp directory; once
			// loaded, its .class file is deleted.
			Class aClass = Class.forName(javaName, true, getExtendedClassLoader());
			try {
				sourceFile = new File(tmpDir, javaName + ".class");
				sourceFile.delete();
			} catch (Exception ex) {
			}
			// The stub is built with the current instance and either the callables list or null,
			// matching the generated constructor's assertions.
			Object instance = aClass.getConstructor(new Class[]{Instance.class, LinkedList.class}).newInstance(new Object[]{Instance.getCurrent().getInstance(), callables.isEmpty() ? null : callables});
			Method invocation = aClass.getDeclaredMethod("invoke");
			// from is the fragment's first offset, start is just past the closing escape
			// character.
			return new ParseResult(new MethodCaller(instance, invocation, new Object[] {}, from), start);
		} catch (Exception e) {
			return generateParseResule(e, start);
		}
	}

	/**
	 * Wraps the exception's stack trace in <pre> tags and returns it as the result text with the
	 * given end offset.
	 */
	private static ParseResult generateParseResule(Exception e, int end) {
		StringWriter writer = new StringWriter(2048);
	  PrintWriter printWriter = new PrintWriter(writer);
	  printWriter.println("<pre>");
	  e.printStackTrace(printWriter);
	  printWriter.println("</pre>");
	  printWriter.close();
 		return new ParseResult(writer.getBuffer().toString(), end);
	}

}
