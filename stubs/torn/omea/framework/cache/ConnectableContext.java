// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.cache;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;

/** A context that passes everything to the context it is connected to, and fails while disconnected. */
public class ConnectableContext implements OmeaContext
{
	private final ContextMetaData metaData;
	private volatile OmeaContext target;

	public ConnectableContext(ContextMetaData metaData)
	{
		this.metaData = metaData;
	}

	public void connect(OmeaContext context)
	{
		target = context;
	}

	public void disconnect()
	{
		target = null;
	}

	public boolean isConnected()
	{
		return target != null;
	}

	/** The context this one passes to. */
	public OmeaContext getConnectedContext() throws OmeaException
	{
		return target();
	}

	private OmeaContext target() throws OmeaException
	{
		OmeaContext context = target;
		if (context == null)
			throw new OmeaException("Context " + metaData + " is disconnected");
		return context;
	}

	public ContextMetaData getMetaData()
	{
		return metaData;
	}

	public OmeaObject get(OmeaObjectId id) throws OmeaException
	{
		return target().get(id);
	}

	/** @throws IllegalStateException (caused by an OmeaException) while disconnected */
	public QueryResult select(Query query)
	{
		try
		{
			return target().select(query);
		}
		catch (OmeaException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
