/*
 * Parses HTML template text into a list of literal strings and compiled elements: ordinary
 * characters collect as text, while each position is offered to the base language's expression
 * parser and anything it recognises is stored as a separate element. Nested enter/escape pairs are
 * counted so an inner closing brace does not end the block, and backslash escapes, "$$", "$/"
 * comments and optional whitespace compression are handled during the scan. For values,
 * parseGetter puts an optional "(type)" cast in front of parseValue, which tries quoted strings,
 * "{...}" code, "[...]" parameters, base-language getters and finally bare words.
 */
package palio.compiler.parser;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedList;

import palio.ClassMapping;
import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.Utils;
import palio.compiler.MethodCaller;
import palio.compiler.MethodParams;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompilerUtils;
import palio.compiler.ParseResult;
import palio.modules.Palio;
import palio.modules.Util;
import palio.pelements.PObject;

/**
 * Class describing the language used to process HTML documents.
 * Extends other class by adding new syntax elements for HTML documents.
 */
public class HTMLPalioLanguage extends PalioLanguage {
	/*
	 * (non-Javadoc)
	 *
	 * @see palio.compiler.parser.PalioLanguage#parseExecutable(java.lang.String,
	 * int, char)
	 */
	@Override
	public ParseResult parseExecutable(String exp, int start, char escapeChar) {
		LinkedList compiledExp = new LinkedList();
		int length = exp.length();

		StringBuffer buf = new StringBuffer(length - start);
		boolean skip = false;
		char enterChar = getEnterChar(escapeChar);
		// level starts at 1 for the already opened block; with escape '}' the text "a{b}c}"
		// reaches 2 at '{', 1 at the first '}' and 0 at the second, which ends the block. Enter
		// characters and non-final escape characters fall through and are kept as text.
		int level = 1;
		char awaitingWhitespaceCharacter = 0;
		final boolean compressionEnabled = isCompression();

		while (start < length) {
			char sign = exp.charAt(start);
			// If previous character was backslash, save next sign omitting checking
			// escape characters.
			if (skip) {
				skip = false;
				// Only the escape character loses its backslash, so "\}" yields "}"; any other
				// character keeps the backslash and is then processed normally.
				if (sign == escapeChar) {
					buf.append(sign);
					++start;
					continue;
				} else
					buf.append('\\');
			}
			if (compressionEnabled) {
				// A run of whitespace is held back as one character and written just before the
				// next non-whitespace character, so whitespace still pending at the end of the
				// input is dropped.
				if (PalioCompilerUtils.isWhitespace(sign)) {
					awaitingWhitespaceCharacter = PalioCompilerUtils
							.getOutputWhitespaceCharacter(
									awaitingWhitespaceCharacter, sign);
					++start;
					continue;
				} else if (awaitingWhitespaceCharacter != 0) {
					buf.append(awaitingWhitespaceCharacter);
					awaitingWhitespaceCharacter = 0;
				}
			}
			if (sign == enterChar)
				++level;
			else if (sign == escapeChar && --level == 0) {
				if (buf.length() > 0)
					compiledExp.add(buf.toString());
				return new ParseResult(compiledExp, start + 1);
			} else if (sign == '\\') {
				++start;
				skip = true;
				continue;
			} else if (sign == '$' && start + 1 < length
					&& exp.charAt(start + 1) == '$') {
				buf.append('$');
				start += 2;
				continue;
			} else {
				if (exp.charAt(start) == '$') {
					// Comments are tested first so "$/" text is skipped entirely rather than
					// parsed.
					ParseResult result = tryComment(exp, start);
					if (result != null) {
						start = result.end;
						continue;
					}
				}
				ParseResult result = null;
				try {
					result = super.parseExecutable(exp, start, (char) 0);
				} catch (PalioException ex) {
					// We have not enough data to parse this expression. Send as
					// it is and send with report.
					int line = 1;
					int lastBreak = -1;
					while (true) {
						int i = exp.indexOf('\n', lastBreak + 1);
						if (i == -1 || i >= start)
							break;
						++line;
						lastBreak = i;
					}

					writeError(line, start - lastBreak, ex);
					buf.append(sign);
					++start;
					continue;
				}
				if (result != null) {
					start = result.end;
					assert result.result != null;

					// Pending text is flushed first so the list keeps source order; preprocessor
					// results are consumed without adding an element.
					if (buf.length() > 0) {
						compiledExp.add(buf.toString());
						buf.setLength(0);
					}

					if (result.result != PREPROCESSOR)
						compiledExp.add(result.result);
					continue;
				}
			}
			buf.append(sign);
			++start;
		}
		// Reached the end without finding the closing character
		if (escapeChar != 0)
			return null;
		if (skip)
			buf.append('\\');
		if (buf.length() > 0)
			compiledExp.add(buf.toString());
		return new ParseResult(compiledExp, length);
	}

	private void writeError(int line, int column, Exception ex) {
		Current current = Instance.getCurrent();
		try {
			// The label carries the object's ID and code; if fetching the object fails, the
			// fallback label has only the current object ID.
			PObject object = current.getInstance().getObject(current.getObjectID());
			StringBuffer buf = new StringBuffer(256);
			String label = buf.append(Messages.getLabel("Compiler.Error")).append(object.getID()).append(" (").append(object.getCode()).append(")").toString();
			buf.setLength(0);
			String labelExt = buf.append(Messages.getLabel("Compiler.InLine")).append(line).append(Messages.getLabel("Compiler.InColumn")).append(column).toString();
			current.writeError(label, labelExt, ex.getMessage(), null);
		} catch (PalioException pe) {
			current.writeError(Messages.getLabel("Compiler.Error") + current.getObjectID(), Messages.getLabel("Compiler.InLine") + line + Messages.getLabel("Compiler.InColumn") + column, ex.getMessage(), null);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see palio.compiler.parser.PalioLanguage#parseGetter(java.lang.String,
	 * int)
	 */
	@Override
	public ParseResult parseGetter(String exp, int start) throws PalioException {
		int length = exp.length();

		// Omit whitespaces from start to first
		start = PalioCompilerUtils.endOfWhitespace(exp, start);
		if (start >= length)
			return null;

		Class classCast = null;
		if (exp.charAt(start) == '(') {
			// A leading '(' must hold a known type name up to its matching ')', otherwise the
			// whole getter fails with null; with a cast, the parsed value's target is rewrapped
			// with the cast class.
			int end = PalioCompilerUtils.endOfBracket(exp, start + 1, '(', ')');
			if (end <= start)
				return null;
			classCast = ClassMapping.palioToJavaClass(exp.substring(start + 1, end));
			if (classCast == null)
				return null;
			start = end + 1;
		}

		ParseResult result = parseValue(exp, start, length);
		return classCast != null && result != null ? new ParseResult(new Language.Getter(((Language.Getter) result.result).target, classCast), result.end) : result;
	}


	private ParseResult parseValue(String exp, int start, int length) throws PalioException {
		ParseResult result;

		// Find first non-whitespace testing for some often common characters
		start = PalioCompilerUtils.endOfWhitespace(exp, start);
		char c = exp.charAt(start);
		if (c == '"') {
			int quoteEnd = start;
			// Scans from the opening quote to the first ',', ')', '}', ']' or ';' outside quotes,
			// jumping over each quoted part; reaching the input end or an unclosed quote gives -1
			// and the other forms are tried. For "\"ab\" ," the stop is at ',', trailing
			// whitespace is trimmed and transform returns ab.
			while (true) {
				if (quoteEnd >= length) {
					quoteEnd = -1;
					break;
				}
				final char sign = exp.charAt(quoteEnd);
				if (sign == '"') {
					quoteEnd = Version1.invertedCommasEnd(exp, quoteEnd);
					if (quoteEnd == -1)
						break;
				} else if (sign == ',' || sign == ')' || sign == '}' || sign == ']' || sign == ';')
					break;
				++quoteEnd;
			}
			if (quoteEnd != -1)
				return new ParseResult(new Language.Getter(Version1.transform(exp.substring(start, PalioCompilerUtils.startOfWhitespace(exp, quoteEnd))), String.class), quoteEnd);
		}

		if (c == '{' && (result = parseExecutable(exp, start + 1, '}')) != null)
			return new ParseResult(new Language.Getter(new PalioCode((LinkedList) result.result), PalioCode.class), result.end);

		if (c == '[' && (result = parseParams(exp, start + 1)) != null)
			return new ParseResult(new Language.Getter(((MethodParams) result.result).objects, Object[].class), result.end + 1);

		// Try to parse getter
		if ((result = super.parseGetter(exp, start)) != null)
			return result;

		// A bare word runs up to the first of ")}],;" with trailing whitespace trimmed; an empty
		// word gives null.
		int end = PalioCompilerUtils.indexOfAnyLetter(exp, ")}],;", start);
		end = PalioCompilerUtils.startOfWhitespace(exp, end);
		if (end != -1 && end != start) {
			String param = exp.substring(start, end);
			if (param.equals("null"))
				return new ParseResult(new Language.Getter(null, Object.class), end);

			if (param.equals("false"))
				return new ParseResult(new Language.Getter(Boolean.FALSE, Boolean.class), end);
			if (param.equals("true"))
				return new ParseResult(new Language.Getter(Boolean.TRUE, Boolean.class), end);

			// Unlike null, true and false, these keywords ignore case and become static calls with
			// no target, run when the expression is evaluated; if the method is not found the word
			// falls through to number and date parsing.
			if (param.toLowerCase().equals("sysdate")) {
				try {
					return new ParseResult(new Language.Getter(new MethodCaller(null, Util.class.getDeclaredMethod("sysDate", (Class[]) null), null, start), Date.class), end);
				} catch (NoSuchMethodException ignored) {
				}

			}

			if (param.toLowerCase().equals("defaultpage")) {
				try {
					return new ParseResult(new Language.Getter(new MethodCaller(null, Palio.class.getDeclaredMethod("defaultPageID", (Class[]) null), null, start), Long.class), end);
				} catch (NoSuchMethodException ignored) {
				}
			}

			// Each form is tried in turn until one parses: "12" becomes a Long, "1.5" a
			// BigDecimal, then two timestamp formats, the date format and the instance's date
			// format are tried, and anything else stays a String.
			try {
				return new ParseResult(new Language.Getter(Long.valueOf(param), Long.class), end);
			} catch (Exception longCause) {
				try {
					return new ParseResult(new Language.Getter(new BigDecimal(param), BigDecimal.class), end);
				} catch (Exception bigDecimalCause) {
					try {
						return new ParseResult(new Language.Getter(Utils.timeStampFormat1.parse(param), Date.class), end);
					} catch (Exception timeStamp1Cause) {
						try {
							return new ParseResult(new Language.Getter(Utils.timeStampFormat2.parse(param), Date.class), end);
						} catch (Exception timeStamp2Cause) {
							try {
								return new ParseResult(new Language.Getter(Utils.dateFormat.parse(param), Date.class), end);
							} catch (Exception dateCause) {
								try {
									return new ParseResult(new Language.Getter(Instance.getCurrent().getInstance().getDateFormat().parse(param), Date.class), end);
								} catch (Exception dateFormatCause) {
									return new ParseResult(new Language.Getter(param, String.class), end);
								}
							}
						}
					}
				}
			}
		}

		return null;
	}

	private ParseResult tryComment(String exp, int start) {
		// A comment needs at least the "$/" marker and one more character
		final int length = exp.length();
		if (start + 2 >= length)
			return null;

		if (exp.charAt(start++) != '$')
			return null;

		if (exp.charAt(start++) != '/')
			return null;

		if (exp.charAt(start) == '/') {
			start = exp.indexOf('\n', start + 1);
			return new ParseResult(null, start != -1 ? start : length);

		} else if (exp.charAt(start) == '*') {
			start = exp.indexOf("$*/", start + 1);
			if (start != -1)
				return new ParseResult(null, start + 3);
		}
		return null;
	}

	private static class Version1 {
		/**
		 * From the index of an opening quote, returns the index of the next quote not preceded by
		 * a backslash, skipping the character after each backslash, or -1 if there is none.
		 */
		public static int invertedCommasEnd(String exp, int start) {
			final int size = exp.length();
			while (++start < size) {
				final char sign = exp.charAt(start);
				if (sign == '"')
					return start;
				else if (sign == '\\')
					++start;
			}
			return -1;
		}

		public static String transform(String param) {
			assert param.charAt(0) == '"';
			// Drops the first and last characters, the quotes, and decodes the listed escapes; an
			// unknown one such as "\q" is kept as both characters.
			StringBuffer buf = new StringBuffer(param.length() - 2);
			int end = param.length() - 1;
			for (int start = 1; start < end; ++start) {
				char sign = param.charAt(start);
				if (sign != '\\')
					buf.append(sign);
				else { // Remember: invertedCommasEnd() guarantees that if there's backslash
						// than there is following character for sure
					sign = param.charAt(++start);
					switch (sign) {
						case '\\' :
							buf.append('\\');
							break;
						case 'n' :
							buf.append('\n');
							break;
						case 'r' :
							buf.append('\r');
							break;
						case 't' :
							buf.append('\t');
							break;
						case 'f' :
							buf.append('\f');
							break;
						case '\'' :
							buf.append('\'');
							break;
						case '"' :
							buf.append('"');
							break;
						default :
							buf.append('\\').append(sign);
					}
				}
			}
			return buf.toString();
		}
	}

	public static char getEnterChar(char escapeChar) {
		// Only ')' and '}' have an opening partner, so only those blocks count nesting; any other
		// escape gets NUL.
		switch (escapeChar) {
			case ')' :
				return '(';
			case '}' :
				return '{';
		}
		return '\0';
	}

}
