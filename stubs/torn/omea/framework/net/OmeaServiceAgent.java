// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Serves the operations of a context to remote OmeaServiceClients: requests {"get", OmeaObjectId} answered by the
 * object, {"select", Query} answered by the list of objects, {"key", OmeaPool} answered by the id of a new object,
 * {"commit", [{OmeaObjectId, Boolean insert, Map slot -> value}...], Set deleted ids} replaying a client's
 * transaction in a TransactionContext over the context (its checks and notices are the context's), confirmed.
 */
public class OmeaServiceAgent implements ServiceAgent
{
	static final String GET = "get", SELECT = "select", KEY = "key", COMMIT = "commit";

	private final OmeaContext context;
	private final Server server;
	private final String service;

	public OmeaServiceAgent(OmeaContext context, Server server, String service)
	{
		this.context = context;
		this.server = server;
		this.service = service;
	}

	/** The context's transaction notices are not pushed: an OmeaContext offers no listener to hear them from. */
	public void addNotificationListener(User user)
	{
	}

	public void removeNotificationListener(User user)
	{
	}

	@SuppressWarnings("unchecked")
	public void handleCall(Object request, Call call) throws OmeaException
	{
		Object[] data = request instanceof Object[] ? (Object[]) request : new Object[] { null };
		if (GET.equals(data[0]))
			call.say(context.get((OmeaObjectId) data[1]));
		else if (SELECT.equals(data[0]))
		{
			ArrayList<OmeaObject> objects = new ArrayList<OmeaObject>();
			for (QueryResult result = context.select((Query) data[1]); result.hasNext();)
				objects.add(result.next());
			call.say(objects);
		}
		else if (KEY.equals(data[0]))
			call.say(new TransactionContext(context).newTransitoryObject(Queries.all((OmeaPool) data[1])).getId());
		else if (COMMIT.equals(data[0]))
		{
			TransactionContext transaction = new TransactionContext(context);
			ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
			transaction.addEditableContextListener(errors);
			try
			{
				for (Object[] write : (List<Object[]>) data[1])
				{
					OmeaObjectId id = (OmeaObjectId) write[0];
					OmeaObject object = (Boolean) write[1] ? transaction.newTransitoryObject(Queries.is(id)) : transaction.getEditable(id);
					if ((Boolean) write[1])
						object.makePermanent();
					for (Map.Entry<String, Object> slot : ((Map<String, Object>) write[2]).entrySet())
						if (id.getPool().isAttribute(slot.getKey()))
							object.setAttribute(slot.getKey(), slot.getValue());
						else
							object.setReference(slot.getKey(), (OmeaObjectId) slot.getValue());
					if (errors.getLastError() != null)
						throw errors.getLastError();
					transaction.safepoint();
				}
				for (OmeaObjectId id : (Set<OmeaObjectId>) data[2])
					transaction.getEditable(id).makeTransitory();
				transaction.commit();
			}
			finally
			{
				transaction.dispose();
			}
			call.say(CallParts.CONFIRMATION);
		}
		else
			throw new OmeaException("Unknown request of " + service + ": " + data[0]);
	}
}
