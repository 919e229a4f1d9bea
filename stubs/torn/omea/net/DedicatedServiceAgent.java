// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/** A service agent that passes everything to its master; subclasses override what they need. */
public class DedicatedServiceAgent implements ServiceAgent
{
	private final ServiceAgent master;

	public DedicatedServiceAgent(ServiceAgent master)
	{
		this.master = master;
	}

	public ServiceAgent getMaster()
	{
		return master;
	}

	public void addNotificationListener(User user)
	{
		master.addNotificationListener(user);
	}

	public void removeNotificationListener(User user)
	{
		master.removeNotificationListener(user);
	}

	public void handleCall(Object request, Call call) throws OmeaException
	{
		master.handleCall(request, call);
	}
}
