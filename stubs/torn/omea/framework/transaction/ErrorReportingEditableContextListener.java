// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.transaction;

import torn.omea.framework.errors.OmeaException;

/** Keeps the last error reported by a TransactionContext. */
public class ErrorReportingEditableContextListener implements EditableContextListener
{
	private volatile OmeaException lastError;

	public void errorOccurred(OmeaException error)
	{
		lastError = error;
	}

	public OmeaException getLastError()
	{
		return lastError;
	}
}
