// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.lang.highlighting;

/**
 * A highlighting tokenizer's state at the end of a line: what the next line starts inside of.
 */
public final class ParagraphContext {
	private final int state;
	private final String element;

	/**
	 * @param state		tokenizer-defined state
	 * @param element	the element the state belongs to (e.g. the tag being read), or null
	 */
	public ParagraphContext(int state, String element) {
		this.state = state;
		this.element = element;
	}

	public int getState() {
		return state;
	}

	public String getElement() {
		return element;
	}
}
