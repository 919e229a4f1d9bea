/*
 * Base for administration processes that send their result to the caller through a fixed server
 * service; subclasses supply performProcess.
 */
package palio.services;

import java.util.logging.Level;

import palio.Logger;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Server;
import torn.omea.net.User;

public abstract class DesignerAdministrationProcess implements AdministrationProcess {
	private final String processName;
	private final Server server;
	private final String service;
	
	public DesignerAdministrationProcess(String processName, Server server, String service) {
		this.processName = processName;
		this.server = server;
		this.service = service;
	}

	public String getProcessName() {
		return processName;
	}

	public void dispatchResults(User caller, Object result) {
		// Without a caller, the result is dropped. A failed send is logged at SEVERE rather than
		// rethrown.
		if(caller != null) {
			try {
				server.sendToUser(service, caller, result);
			} catch (OmeaException e) {
				Logger.getDesignerLogger().log(Level.SEVERE, "Cannot send results to user " + caller, e);
			}
		}
	}
}
