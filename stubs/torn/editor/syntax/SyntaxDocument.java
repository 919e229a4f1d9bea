// Stand-in for the maker's torn.editor.syntax library (not available): written from this project's callers only; see README.
package torn.editor.syntax;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;
import javax.swing.text.StyleContext;

/**
 * A text document whose lines (the children of the root element) are {@link TokenizedLineElement}s
 * that the tokenizer splits into tokens when asked, each line starting in the state the previous one
 * ended in.
 *
 * @param <C> the tokenizer's line-end state
 */
public class SyntaxDocument<C> extends PlainDocument {
	private static final long serialVersionUID = 1L;

	private final Tokenizer<C> tokenizer;
	/** number of edits so far; lines tokenized before the last edit are tokenized again */
	private int edits;

	/**
	 * @param styles	the styles an editor shows the tokens in; nothing is shown here, so it is not kept
	 */
	public SyntaxDocument(StyleContext styles, Tokenizer<C> tokenizer) {
		this.tokenizer = tokenizer;
	}

	@Override
	protected AbstractElement createLeafElement(Element parent, AttributeSet a, int p0, int p1) {
		return new TokenizedLineElement(parent, a, p0, p1);
	}

	@Override
	protected void insertUpdate(DefaultDocumentEvent chng, AttributeSet attr) {
		super.insertUpdate(chng, attr);
		edits++;
	}

	@Override
	protected void removeUpdate(DefaultDocumentEvent chng) {
		super.removeUpdate(chng);
		edits++;
	}

	/** One line of the document. */
	public class TokenizedLineElement extends LeafElement {
		private static final long serialVersionUID = 1L;

		private DefaultTokenSet<C> tokens;
		private int tokenizedAt = -1;

		TokenizedLineElement(Element parent, AttributeSet a, int p0, int p1) {
			super(parent, a, p0, p1);
		}

		/** @return the tokens of this line (its line end included) */
		public DefaultTokenSet<C> getLineFullContext() {
			if (tokenizedAt == edits)
				return tokens;
			Element root = getDefaultRootElement();
			int index = root.getElementIndex(getStartOffset());
			int first = index;
			while (first > 0 && line(root, first - 1).tokenizedAt != edits)
				first--;
			for (int i = first; i <= index; i++)
				line(root, i).tokenize(i > 0 ? line(root, i - 1).tokens.endContext : null);
			return tokens;
		}

		private void tokenize(C start) {
			String text;
			try {
				text = getText(getStartOffset(), getEndOffset() - getStartOffset());
			} catch (BadLocationException e) {
				throw new IllegalStateException(e);
			}
			DefaultTokenSet<C> lineTokens = new DefaultTokenSet<C>();
			lineTokens.endContext = tokenizer.tokenize(text, start, lineTokens);
			tokens = lineTokens;
			tokenizedAt = edits;
		}

		@SuppressWarnings("unchecked")
		private TokenizedLineElement line(Element root, int index) {
			return (TokenizedLineElement) root.getElement(index);
		}
	}
}
