// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.net;

import java.util.Iterator;
import java.util.List;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.net.Call;
import torn.omea.net.GenericClient;

/** A context served remotely by an OmeaServiceAgent. */
public class OmeaServiceClient implements OmeaContext
{
	private final GenericClient client;
	private final String service;
	private final ContextMetaData metaData;

	public OmeaServiceClient(GenericClient client, String service, ContextMetaData metaData)
	{
		this.client = client;
		this.service = service;
		this.metaData = metaData;
	}

	public ContextMetaData getMetaData()
	{
		return metaData;
	}

	public OmeaObject get(OmeaObjectId id) throws OmeaException
	{
		return (OmeaObject) ask(OmeaServiceAgent.GET, id);
	}

	/** @throws IllegalStateException (caused by the OmeaException) when the remote context fails */
	public QueryResult select(Query query)
	{
		final Iterator<?> objects;
		try
		{
			objects = ((List<?>) ask(OmeaServiceAgent.SELECT, query)).iterator();
		}
		catch (OmeaException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
		return new QueryResult()
		{
			public boolean hasNext()
			{
				return objects.hasNext();
			}

			public OmeaObject next()
			{
				return (OmeaObject) objects.next();
			}
		};
	}

	private Object ask(String operation, Object argument) throws OmeaException
	{
		Call call = client.openCall(service);
		call.say(new Object[] { operation, argument });
		return call.listenTo();
	}
}
