package palio.services;

import java.util.HashMap;
import java.util.Map;

import palio.Instance;
import palio.PalioServer;
import palio.services.users.PalioUser;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.GenericServer;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * One service of the server, served by a separate agent for each instance: the agent is created on first use
 * and every call goes to the agent of the instance the caller is logged into.
 */
public abstract class ServicePerInstanceMultiplexer implements ServiceAgent {

	private final Server server;

	private final Map<Instance, ServiceAgent> agents = new HashMap<Instance, ServiceAgent>();

	public ServicePerInstanceMultiplexer(GenericServer server) {
		this.server = server;
	}

	/** Creates the agent serving the given instance; called once per instance. */
	protected abstract ServiceAgent createServiceForInstance(Instance instance, Server server);

	/** The agent of the given instance, created if there is none yet. */
	public ServiceAgent getServiceForGroup(Instance instance) {
		synchronized (agents) {
			ServiceAgent agent = agents.get(instance);
			if (agent == null) {
				agent = createServiceForInstance(instance, server);
				agents.put(instance, agent);
			}
			return agent;
		}
	}

	public void handleCall(Object request, Call call) throws OmeaException {
		User user = call.getAuthorizedUser();
		Instance instance = getInstance(user);
		if (instance == null) {
			call.say(new OmeaException(user instanceof PalioUser
					? "There is no instance " + ((PalioUser)user).getInstanceName()
					: "Service available only for users logged into an instance"));
			return;
		}
		getServiceForGroup(instance).handleCall(request, call);
	}

	public void addNotificationListener(User user) {
		Instance instance = getInstance(user);
		if (instance != null)
			getServiceForGroup(instance).addNotificationListener(user);
	}

	public void removeNotificationListener(User user) {
		Instance instance = getInstance(user);
		if (instance == null)
			return;
		ServiceAgent agent;
		synchronized (agents) {
			agent = agents.get(instance);
		}
		if (agent != null)
			agent.removeNotificationListener(user);
	}

	/** The instance the user is logged into, or null. */
	private static Instance getInstance(User user) {
		if (!(user instanceof PalioUser))
			return null;
		return PalioServer.getInstance(((PalioUser)user).getInstanceName());
	}
}
