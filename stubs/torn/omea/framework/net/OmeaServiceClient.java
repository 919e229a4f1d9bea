// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.server.ServerContext;
import torn.omea.net.Call;
import torn.omea.net.GenericClient;

/**
 * A context served remotely by an OmeaServiceAgent. A TransactionContext over it keeps its writes here (per thread)
 * and sends them at commit, when the agent replays them; the agent's context tells its listeners.
 */
public class OmeaServiceClient extends ServerContext
{
	private final GenericClient client;
	private final String service;
	private final ThreadLocal<List<Object[]>> writes = new ThreadLocal<List<Object[]>>();

	public OmeaServiceClient(GenericClient client, String service, ContextMetaData metaData)
	{
		super(metaData);
		this.client = client;
		this.service = service;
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

	public Object createKey(OmeaPool pool) throws OmeaException
	{
		return ((SimplePool.Id) ask(OmeaServiceAgent.KEY, pool)).getKey();
	}

	public void write(OmeaObject object, boolean insert, Collection<String> slots)
	{
		HashMap<String, Object> values = new HashMap<String, Object>();
		for (String slot : slots)
			values.put(slot, object.getPool().isAttribute(slot) ? object.getAttribute(slot) : object.getReference(slot));
		if (writes.get() == null)
			writes.set(new ArrayList<Object[]>());
		writes.get().add(new Object[] { object.getId(), insert, values });
	}

	protected void commitStorage(Set<OmeaObjectId> created, Set<OmeaObjectId> changed, Set<OmeaObjectId> deleted) throws OmeaException
	{
		try
		{
			ask(OmeaServiceAgent.COMMIT, writes.get() == null ? new ArrayList<Object[]>() : writes.get(), new LinkedHashSet<OmeaObjectId>(deleted));
		}
		finally
		{
			writes.remove();
		}
	}

	public void rollback()
	{
		writes.remove();
	}

	private Object ask(String operation, Object... arguments) throws OmeaException
	{
		Call call = client.openCall(service);
		Object[] request = new Object[arguments.length + 1];
		request[0] = operation;
		System.arraycopy(arguments, 0, request, 1, arguments.length);
		call.say(request);
		return call.listenTo();
	}
}
