// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.lang.highlighting.tokenizer;

import pl.com.torn.evvotix.lang.highlighting.ParagraphContext;

import torn.editor.syntax.DefaultTokenSet;
import torn.editor.syntax.Tokenizer;

/**
 * Splits HTML into text, tag markers (<code>&lt; &lt;/ &gt; /&gt;</code>), tag names, attribute
 * names, <code>=</code>, attribute values (with their quotes), white space inside tags, comments and
 * declarations (<code>&lt;!...&gt;</code>, <code>&lt;?...&gt;</code>). The content of
 * <code>script</code> and <code>style</code> elements is text up to their end tag.
 */
public class HtmlLexicalFixedTokenizer implements Tokenizer<ParagraphContext> {

	private static final int TEXT = 0;
	private static final int TAG_MARKER = 1;
	private static final int TAG = 2;
	private static final int ATTRIBUTE = 3;
	private static final int VALUE = 4;
	private static final int OPERATOR = 5;
	private static final int WHITESPACE = 6;
	private static final int COMMENT = 7;
	private static final int DECLARATION = 8;

	private static final String[] STYLE_NAMES = {
		"Default", "TagMarker", "HtmlTag", "HtmlAttribute", "StringDefault", "Operator", "Whitespace",
		"Comment", "HtmlDeclaration"
	};

	// states at a line end (ParagraphContext.getState)
	private static final int IN_TEXT = 0;
	private static final int IN_TAG = 1;			// after a tag name or attribute
	private static final int BEFORE_VALUE = 2;		// after '='
	private static final int IN_DOUBLE_QUOTED = 3;
	private static final int IN_SINGLE_QUOTED = 4;
	private static final int IN_COMMENT = 5;
	private static final int IN_DECLARATION = 6;
	private static final int IN_RAW_TEXT = 7;		// content of script / style (ParagraphContext.getElement)

	/**
	 * The four switches turn on tokenizers of languages embedded in HTML. The only caller passes
	 * false for all of them; this stand-in has no such tokenizers and refuses true.
	 */
	public HtmlLexicalFixedTokenizer(boolean option1, boolean option2, boolean option3, boolean option4) {
		if (option1 || option2 || option3 || option4)
			throw new UnsupportedOperationException("Embedded-language tokenizers are not available");
	}

	public String getStyleName(int tokenType) {
		return STYLE_NAMES[tokenType];
	}

	public ParagraphContext tokenize(CharSequence line, ParagraphContext start, DefaultTokenSet<ParagraphContext> tokens) {
		int state = start != null ? start.getState() : IN_TEXT;
		// in a start tag of script or style, or inside such an element: its name
		String element = start != null ? start.getElement() : null;
		int n = line.length();
		int i = 0;
		while (i < n) {
			char c = line.charAt(i);
			int end;
			switch (state) {
			case IN_TEXT:
				if (startsWith(line, i, "<!--")) {
					end = indexOf(line, i + 4, "-->");
					state = end < 0 ? IN_COMMENT : IN_TEXT;
					i = add(tokens, i, end < 0 ? n : end + 3, COMMENT);
				} else if (c == '<' && i + 1 < n && (line.charAt(i + 1) == '!' || line.charAt(i + 1) == '?')) {
					end = indexOf(line, i + 2, ">");
					state = end < 0 ? IN_DECLARATION : IN_TEXT;
					i = add(tokens, i, end < 0 ? n : end + 1, DECLARATION);
				} else if (c == '<' && i + 1 < n && isLetter(line.charAt(i + 1))) {
					i = add(tokens, i, i + 1, TAG_MARKER);
					end = nameEnd(line, i);
					String name = line.subSequence(i, end).toString().toLowerCase();
					element = name.equals("script") || name.equals("style") ? name : null;
					i = add(tokens, i, end, TAG);
					state = IN_TAG;
				} else if (c == '<' && i + 2 < n && line.charAt(i + 1) == '/' && isLetter(line.charAt(i + 2))) {
					i = add(tokens, i, i + 2, TAG_MARKER);
					element = null;
					i = add(tokens, i, nameEnd(line, i), TAG);
					state = IN_TAG;
				} else {
					end = i + 1;
					while (end < n && !startsMarkup(line, end))
						end++;
					i = add(tokens, i, end, TEXT);
				}
				break;
			case IN_TAG:
			case BEFORE_VALUE:
				if (Character.isWhitespace(c)) {
					end = i + 1;
					while (end < n && Character.isWhitespace(line.charAt(end)))
						end++;
					i = add(tokens, i, end, WHITESPACE);
				} else if (c == '>') {
					i = add(tokens, i, i + 1, TAG_MARKER);
					state = element != null ? IN_RAW_TEXT : IN_TEXT;
				} else if (state == BEFORE_VALUE) {
					if (c == '"' || c == '\'') {
						end = indexOf(line, i + 1, String.valueOf(c));
						state = end >= 0 ? IN_TAG : c == '"' ? IN_DOUBLE_QUOTED : IN_SINGLE_QUOTED;
						i = add(tokens, i, end >= 0 ? end + 1 : n, VALUE);
					} else {
						end = i + 1;
						while (end < n && !Character.isWhitespace(line.charAt(end)) && line.charAt(end) != '>')
							end++;
						i = add(tokens, i, end, VALUE);
						state = IN_TAG;
					}
				} else if (startsWith(line, i, "/>")) {
					i = add(tokens, i, i + 2, TAG_MARKER);
					element = null;
					state = IN_TEXT;
				} else if (c == '=') {
					i = add(tokens, i, i + 1, OPERATOR);
					state = BEFORE_VALUE;
				} else if (c == '/') {
					i = add(tokens, i, i + 1, OPERATOR);
				} else {
					end = i + 1;
					while (end < n && !isAttributeEnd(line.charAt(end)))
						end++;
					i = add(tokens, i, end, ATTRIBUTE);
				}
				break;
			case IN_DOUBLE_QUOTED:
			case IN_SINGLE_QUOTED:
				end = indexOf(line, i, state == IN_DOUBLE_QUOTED ? "\"" : "'");
				if (end >= 0)
					state = IN_TAG;
				i = add(tokens, i, end >= 0 ? end + 1 : n, VALUE);
				break;
			case IN_COMMENT:
				end = indexOf(line, i, "-->");
				if (end >= 0)
					state = IN_TEXT;
				i = add(tokens, i, end >= 0 ? end + 3 : n, COMMENT);
				break;
			case IN_DECLARATION:
				end = indexOf(line, i, ">");
				if (end >= 0)
					state = IN_TEXT;
				i = add(tokens, i, end >= 0 ? end + 1 : n, DECLARATION);
				break;
			default:	// IN_RAW_TEXT
				end = rawTextEnd(line, i, element);
				if (end < n) {
					state = IN_TEXT;
					element = null;
				}
				if (end > i)
					i = add(tokens, i, end, TEXT);
				break;
			}
		}
		return new ParagraphContext(state, element);
	}

	private static int add(DefaultTokenSet<ParagraphContext> tokens, int start, int end, int type) {
		tokens.addToken(start, end, type);
		return end;
	}

	private static boolean isLetter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	private static boolean isAttributeEnd(char c) {
		return Character.isWhitespace(c) || c == '=' || c == '>' || c == '/';
	}

	/** @return the end of the tag name that starts at i */
	private static int nameEnd(CharSequence line, int i) {
		while (i < line.length() && !isAttributeEnd(line.charAt(i)))
			i++;
		return i;
	}

	/** @return whether a tag, end tag, comment or declaration starts at i */
	private static boolean startsMarkup(CharSequence line, int i) {
		if (line.charAt(i) != '<' || i + 1 >= line.length())
			return false;
		char next = line.charAt(i + 1);
		return isLetter(next) || next == '!' || next == '?'
				|| (next == '/' && i + 2 < line.length() && isLetter(line.charAt(i + 2)));
	}

	/** @return where the end tag of the raw-text element starts, or the line length */
	private static int rawTextEnd(CharSequence line, int i, String element) {
		String endTag = "</" + element;
		for (int at = i; at + endTag.length() <= line.length(); at++) {
			if (line.subSequence(at, at + endTag.length()).toString().equalsIgnoreCase(endTag)
					&& (at + endTag.length() == line.length() || isAttributeEnd(line.charAt(at + endTag.length()))))
				return at;
		}
		return line.length();
	}

	private static boolean startsWith(CharSequence line, int i, String s) {
		return i + s.length() <= line.length() && line.subSequence(i, i + s.length()).toString().equals(s);
	}

	private static int indexOf(CharSequence line, int from, String s) {
		return line.toString().indexOf(s, from);
	}
}
