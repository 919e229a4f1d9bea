// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.net;

import java.util.ArrayList;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Serves the operations of a context to remote OmeaServiceClients: requests {"get", OmeaObjectId} answered by the
 * object, {"select", Query} answered by the list of objects. The operations themselves are the context's.
 */
public class OmeaServiceAgent implements ServiceAgent
{
	static final String GET = "get", SELECT = "select";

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
		else
			throw new OmeaException("Unknown request of " + service + ": " + data[0]);
	}
}
