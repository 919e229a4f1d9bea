// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.utils;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;

/** A view of a context that lets through only what canRead / canWrite allow for the current user. */
public abstract class SecureContext implements OmeaContext
{
	private static final String NOT_YET = " not yet implemented: issue 'Designer database services' (#10)";

	private final OmeaContext context;

	public SecureContext(OmeaContext context)
	{
		this.context = context;
	}

	public abstract boolean canRead(OmeaPool pool);

	public abstract boolean canWrite(OmeaPool pool);

	public ContextMetaData getMetaData()
	{
		return context.getMetaData();
	}

	public OmeaObject get(OmeaObjectId id) throws OmeaException
	{
		throw new UnsupportedOperationException("SecureContext.get" + NOT_YET);
	}

	public QueryResult select(Query query)
	{
		throw new UnsupportedOperationException("SecureContext.select" + NOT_YET);
	}
}
