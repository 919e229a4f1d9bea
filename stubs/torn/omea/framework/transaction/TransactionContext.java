// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.transaction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;

/** A unit of work over a base context: edits are kept until commit. */
public class TransactionContext implements OmeaContext
{
	private static final String NOT_YET = " not yet implemented: issue 'Designer database services' (#10)";

	private final OmeaContext base;
	private final List<EditableContextListener> listeners = new CopyOnWriteArrayList<EditableContextListener>();

	public TransactionContext(OmeaContext base)
	{
		this.base = base;
	}

	public void addEditableContextListener(EditableContextListener listener)
	{
		listeners.add(listener);
	}

	public void removeEditableContextListener(EditableContextListener listener)
	{
		listeners.remove(listener);
	}

	public ContextMetaData getMetaData()
	{
		return base.getMetaData();
	}

	public OmeaObject get(OmeaObjectId id) throws OmeaException
	{
		throw new UnsupportedOperationException("TransactionContext.get" + NOT_YET);
	}

	public QueryResult select(Query query)
	{
		throw new UnsupportedOperationException("TransactionContext.select" + NOT_YET);
	}

	public OmeaObject getEditable(OmeaObjectId id) throws OmeaException
	{
		throw new UnsupportedOperationException("TransactionContext.getEditable" + NOT_YET);
	}

	public OmeaObject getEditable(OmeaObject object) throws OmeaException
	{
		throw new UnsupportedOperationException("TransactionContext.getEditable" + NOT_YET);
	}

	/** Queries.is(id) creates that id; Queries.all(pool) creates a new object whose key is given by safepoint(). */
	public OmeaObject newTransitoryObject(Query query) throws OmeaException
	{
		throw new UnsupportedOperationException("TransactionContext.newTransitoryObject" + NOT_YET);
	}

	/** Writes the pending edits. */
	public void safepoint() throws OmeaException
	{
		throw new UnsupportedOperationException("TransactionContext.safepoint" + NOT_YET);
	}

	public void commit() throws OmeaException
	{
		throw new UnsupportedOperationException("TransactionContext.commit" + NOT_YET);
	}

	public void rollback()
	{
		throw new UnsupportedOperationException("TransactionContext.rollback" + NOT_YET);
	}

	/** Releases the context; it is not used afterwards. */
	public void dispose()
	{
		listeners.clear();
	}
}
