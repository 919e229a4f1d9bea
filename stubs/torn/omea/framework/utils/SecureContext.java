// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.utils;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.queries.Queries;

/**
 * A view of a context that lets through only what canRead / canWrite allow for the current user: reads of
 * other pools fail (get) or find nothing (select); a TransactionContext over it checks canWrite.
 */
public abstract class SecureContext implements OmeaContext
{
	private final OmeaContext context;

	public SecureContext(OmeaContext context)
	{
		this.context = context;
	}

	public abstract boolean canRead(OmeaPool pool);

	public abstract boolean canWrite(OmeaPool pool);

	/** The context this one guards. */
	public OmeaContext getContext()
	{
		return context;
	}

	public ContextMetaData getMetaData()
	{
		return context.getMetaData();
	}

	public OmeaObject get(OmeaObjectId id) throws OmeaException
	{
		if (!canRead(id.getPool()))
			throw new OmeaException("No read access to " + id.getPool());
		return context.get(id);
	}

	public QueryResult select(Query query)
	{
		OmeaPool pool = query instanceof Queries.All ? ((Queries.All) query).pool
				: query instanceof Queries.Is ? ((Queries.Is) query).id.getPool()
				: query instanceof Queries.OneOf ? (((Queries.OneOf) query).ids.isEmpty() ? null : ((Queries.OneOf) query).ids.iterator().next().getPool())
				: query instanceof Queries.IsEqual && ((Queries.IsEqual) query).left instanceof OmeaFunctions.Attribute
						? ((OmeaFunctions.Attribute) ((Queries.IsEqual) query).left).pool : null;
		return pool != null && canRead(pool) ? context.select(query) : new EmptyQueryResult();
	}
}
