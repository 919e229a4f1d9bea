// Stand-in for the maker's torn.util library (not available): written from this project's callers only; see README.
package torn.util;

/** A mutable int holder. */
public class Int
{
	public int value;

	public Int(int value)
	{
		this.value = value;
	}
}
