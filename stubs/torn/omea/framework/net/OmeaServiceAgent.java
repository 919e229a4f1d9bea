// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.net;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/** Serves the operations of a context (select, get, edit, commit, notices) to remote OmeaServiceClients. */
public class OmeaServiceAgent implements ServiceAgent
{
	private static final String NOT_YET = " not yet implemented: issue 'Remote calls' (#8)";

	private final OmeaContext context;
	private final Server server;
	private final String service;

	public OmeaServiceAgent(OmeaContext context, Server server, String service)
	{
		this.context = context;
		this.server = server;
		this.service = service;
	}

	public void addNotificationListener(User user)
	{
		throw new UnsupportedOperationException("OmeaServiceAgent.addNotificationListener" + NOT_YET);
	}

	public void removeNotificationListener(User user)
	{
		throw new UnsupportedOperationException("OmeaServiceAgent.removeNotificationListener" + NOT_YET);
	}

	public void handleCall(Object request, Call call) throws OmeaException
	{
		throw new UnsupportedOperationException("OmeaServiceAgent.handleCall" + NOT_YET);
	}
}
