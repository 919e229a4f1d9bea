// Stand-in for the maker's torn.debug library (not available): written from this project's callers only; see README.
package torn.debug;

public class BugReport
{
	/** The innermost cause of a throwable. */
	public static Throwable getSourceCause(Throwable t)
	{
		while (t.getCause() != null && t.getCause() != t)
			t = t.getCause();
		return t;
	}
}
