// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.core;

import torn.omea.framework.transaction.TransactionNotice;

public interface ContextListener
{
	void contextOpened();

	void contextClosed();

	/** Called on the committing thread once a transaction is committed. */
	void transactionCommited(TransactionNotice notice);
}
