/*
 * Looks up a class by name in the instance's remote class registry and replies with that class's
 * internal data. A String request is taken as the class name. Any other kind of request, and any
 * registry failure, is answered with a PalioClassRegistryException as the reply rather than a
 * thrown error.
 */
package palio.services.modules;

import palio.Instance;

import pl.com.torn.evvotix.lang.classes.PalioClassRegistryException;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Service Agent udostępniający dane klas z rejestru zdalnego.
 */
public class PalioClassRegistryServiceAgent implements ServiceAgent {


	private final Instance instance;

	
	public PalioClassRegistryServiceAgent(Instance instance) {

		this.instance = instance;

	}


	public void removeNotificationListener(User user) { }

	public void addNotificationListener(User user) { }


	public void handleCall(Object request, Call call) throws OmeaException {

		if (request instanceof String) {

			try {

				call.say(instance.getModuleManager().getRemoteRegistry().getClass((String)request, false).getInternalData());
			}
			catch (PalioClassRegistryException e) {

				call.say(e);
			}
		}
		else {

			call.say(new PalioClassRegistryException("Unknown request: " + request));
		}
	}
}
