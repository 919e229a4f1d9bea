/*
 * Reports module information for the instance. A String request returns the serializable info for
 * that one module. Any other request returns the keys of the full module info map.
 */
package palio.services.modules;

import java.util.ArrayList;

import palio.Instance;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Service Agent udostępniający informacje o modułach instancji.
 */
public class PalioModulesServiceAgent implements ServiceAgent {


	private final Instance instance;

	
	public PalioModulesServiceAgent(Instance instance) {

		this.instance = instance;

	}


	public void removeNotificationListener(User user) { }

	public void addNotificationListener(User user) { }


	public void handleCall(Object request, Call call) throws OmeaException {

		if (request instanceof String) {

			call.say(instance.getModuleManager().getSerializableModuleInfo((String)request));
		}
		else {

			// The key set is copied into an ArrayList, so the reply is a standalone list and not a
			// view of the map.
			call.say(new ArrayList<>(instance.getModuleManager().getSerializableModulesInfo().keySet()));
		}
	}
}
