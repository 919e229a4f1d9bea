// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.server;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

/** The context that owns the stored objects and tells its listeners about every committed transaction. */
public abstract class ServerContext implements OmeaContext
{
	private static final String NOT_YET = " not yet implemented: issue 'Designer database services' (#10)";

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

	public OmeaObject get(OmeaObjectId id) throws OmeaException
	{
		throw new UnsupportedOperationException("ServerContext.get" + NOT_YET);
	}

	public QueryResult select(Query query)
	{
		throw new UnsupportedOperationException("ServerContext.select" + NOT_YET);
	}
}
