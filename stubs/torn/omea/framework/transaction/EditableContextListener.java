// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.transaction;

import torn.omea.framework.errors.OmeaException;

/** Receives the errors of edits made in a TransactionContext (edits report errors here instead of throwing). */
public interface EditableContextListener
{
	void errorOccurred(OmeaException error);
}
