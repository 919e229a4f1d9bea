// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.utils;

public class BackgroundProcess
{
	/** Signals that a background process was cancelled by its monitor. */
	public static class CanceledException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public CanceledException()
		{
			super("Process canceled");
		}
	}
}
