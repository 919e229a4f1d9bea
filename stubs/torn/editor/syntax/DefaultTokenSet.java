// Stand-in for the maker's torn.editor.syntax library (not available): written from this project's callers only; see README.
package torn.editor.syntax;

import java.util.Arrays;

/**
 * The tokens of one line: type and line-relative start and end of each.
 *
 * @param <C> the tokenizer's line-end state
 */
public class DefaultTokenSet<C> {
	private int count;
	private int[] starts = new int[16];
	private int[] ends = new int[16];
	private int[] types = new int[16];
	/** the tokenizer's state at the end of the line */
	C endContext;

	public void addToken(int start, int end, int type) {
		if (count == starts.length) {
			starts = Arrays.copyOf(starts, count * 2);
			ends = Arrays.copyOf(ends, count * 2);
			types = Arrays.copyOf(types, count * 2);
		}
		starts[count] = start;
		ends[count] = end;
		types[count] = type;
		count++;
	}

	public int getTokenCount() {
		return count;
	}

	public int getTokenStartOffset(int i) {
		check(i);
		return starts[i];
	}

	public int getTokenEndOffset(int i) {
		check(i);
		return ends[i];
	}

	public int getTokenType(int i) {
		check(i);
		return types[i];
	}

	private void check(int i) {
		if (i < 0 || i >= count)
			throw new IndexOutOfBoundsException("Token " + i + " of " + count);
	}
}
