// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.server;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

/** The context that owns the stored objects and tells its listeners about every committed transaction. */
public abstract class ServerContext implements OmeaContext
{
	private final ContextMetaData metaData;
	private final List<ContextListener> listeners = new CopyOnWriteArrayList<ContextListener>();

	protected ServerContext(ContextMetaData metaData)
	{
		this.metaData = metaData;
	}

	public ContextMetaData getMetaData()
	{
		return metaData;
	}

	public void addContextListener(ContextListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * A notice for changes already written to storage by other means (null: no objects); it reaches the
	 * listeners when the caller confirms it.
	 */
	public TransactionNoticeDeliverConfirmation createExternalTransactionNotice(Set<? extends OmeaObjectId> created,
			Set<? extends OmeaObjectId> changed, Set<? extends OmeaObjectId> deleted)
	{
		return new TransactionNoticeDeliverConfirmation(new TransactionNotice(created, changed, deleted), listeners);
	}

	/** @throws torn.omea.framework.errors.OmeaObjectDoesNotExistException if there is no such object */
	public abstract OmeaObject get(OmeaObjectId id) throws OmeaException;

	public abstract QueryResult select(Query query);

	// ---- storage of a TransactionContext's edits, called on the thread of the transaction ----

	/** A new key for an object of the pool. */
	public abstract Object createKey(OmeaPool pool) throws OmeaException;

	/** Writes an object (its row, or the given slots of it); opens the storage transaction if needed. */
	public abstract void write(OmeaObject object, boolean insert, Collection<String> slots) throws OmeaException;

	/** Deletes the deleted objects and commits the storage transaction. */
	protected abstract void commitStorage(Set<OmeaObjectId> created, Set<OmeaObjectId> changed, Set<OmeaObjectId> deleted)
			throws OmeaException;

	/** Rolls the storage transaction back, if one is open. */
	public abstract void rollback();

	/** Commits what the transaction wrote and tells the listeners. */
	public void commit(Set<OmeaObjectId> created, Set<OmeaObjectId> changed, Set<OmeaObjectId> deleted) throws OmeaException
	{
		commitStorage(created, changed, deleted);
		if (!created.isEmpty() || !changed.isEmpty() || !deleted.isEmpty())
			createExternalTransactionNotice(created, changed, deleted).confirmNoticeDelivered();
	}
}
