// Stand-in for the maker's torn.editor.syntax library (not available): written from this project's callers only; see README.
package torn.editor.syntax;

/**
 * Splits the lines of a {@link SyntaxDocument} into tokens.
 *
 * @param <C> the tokenizer's state at a line end, which the next line starts in
 */
public interface Tokenizer<C> {

	/**
	 * Adds the tokens of one line to <code>tokens</code>. They cover the whole line, one after
	 * another, with offsets relative to the line start.
	 *
	 * @param line		the line's text, with its line end
	 * @param start		the state the line starts in; null for the first line
	 * @return the state at the end of the line
	 */
	C tokenize(CharSequence line, C start, DefaultTokenSet<C> tokens);

	/** @return the name of the style the editor shows tokens of this type in */
	String getStyleName(int tokenType);
}
