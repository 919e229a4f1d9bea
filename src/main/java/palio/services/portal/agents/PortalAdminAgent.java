/*
 * Starts long-running administration jobs on the instance's database: a dump to storage, a
 * truncate, a zip import, or a truncate followed by an import in one pass. A request is either a
 * plain command string or an array whose element 0 is the command and element 1 the zip path. Each
 * job is wrapped in a DesignerAdministrationProcess thread, which is created and started through
 * the instance's InstanceAdministrator. The administrator must first agree that a new process may
 * start. The reply confirms only the start; the work's own result comes later from performProcess.
 */
package palio.services.portal.agents;

import java.io.File;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.services.DesignerAdministrationProcess;
import palio.services.InstanceAdministrator;
import palio.services.designer.DesignerServices;
import palio.services.portal.exporting.PortalExport;
import palio.services.portal.importing.PortalImport;
import palio.services.portal.importing.PortalImportDeletes;
import palio.services.portal.importing.PortalImportOptions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Agent wykonujący eksport, import i czyszczenie bazy DESIGNERA.
 */
public class PortalAdminAgent implements ServiceAgent {

	
	private final Instance instance;
	private final Server server;
	private final String service;
	private final OmeaContext context;
	/**
	 * The context, storage and prefix fields are used only by the dump process.
	 */
	private final File storage;
	private final String prefix;


	
	public PortalAdminAgent(OmeaContext context, Instance instance, Server server, String service, File storage, String prefix) {
		
		this.service = service;
		this.server = server;
		this.instance = instance;
		this.context = context;
		this.storage = storage;
		this.prefix = prefix;
	}
	
	
	public void removeNotificationListener(User user) { }
	
	
	public void addNotificationListener(User user) { }
	
	
	/**
	 * Holding the agent lock and the shared administrator lock keeps the check and the start
	 * together. No other code that locks the same administrator can start a process between them.
	 */
	public synchronized void handleCall(Object request, Call call) throws OmeaException {
		
		InstanceAdministrator administrator = InstanceAdministrator.getAdministrator(instance);
		
		synchronized (administrator) {
			
			try {
				
				// Throws PalioException when a new process may not start; the exception becomes
				// the reply, and nothing is started.
				administrator.canStartProcess();
			}
			catch (PalioException e) {
				
				call.say(e);
				return;
			}
			
			try {
				
				if ("palio.admin-export.dump".equals(request)) {
					
					administrator.startProcess(dumpProcess(), call.getAuthorizedUser());
				}
				else if ("palio.admin-export.truncate".equals(request)) {
					
					administrator.startProcess(truncateProcess(), call.getAuthorizedUser());
				}
				else if (request instanceof Object[]) {
					
					if ("palio.admin-export.upload".equals(((Object[])request)[0])) {
						
						administrator.startProcess(uploadProcess((String)((Object[])request)[1]), call.getAuthorizedUser());
					}
					else if ("palio.admin-export.truncate-upload".equals(((Object[])request)[0])) {
						
						administrator.startProcess(truncateUploadProcess((String)((Object[])request)[1]), call.getAuthorizedUser());
					}
					else {
					
						call.say(new PalioException("Unknown request: " + ((Object[])request)[0]));
					}
				}
				else {
					
					call.say(new PalioException("Unknown request: " + request));
				}
			}
			catch (PalioException e) {
				
				call.say(e);
				return;
			}
		}
		
		// Confirms that the request was handled, not that the background work succeeded.
		call.say(CallParts.CONFIRMATION);
	}
	
	
	private Thread truncateUploadProcess(final String pathToZip) {
		
		return InstanceAdministrator.getAdministrator(instance).createProcess(new DesignerAdministrationProcess("jDesigner - Database truncate / upload", server, service) {

			public Object performProcess() throws Throwable {
				
				// czyszczenie
				PortalImportOptions importOptions = new PortalImportOptions();
				// Differs from uploadProcess only in passing import options set with the
				// delete-all compatibility option.
				importOptions.importCompatibleOptions("delete-all");
				
				PortalImport.doImport(instance, new File(pathToZip), importOptions);
				
				return CallParts.CONFIRMATION;
			}
		});
	}
	
	
	private Thread uploadProcess(final String pathToZip) {
		
		return InstanceAdministrator.getAdministrator(instance).createProcess(new DesignerAdministrationProcess("jDesigner - Database upload", server, service) {

			public Object performProcess() throws Throwable {
				
				PortalImport.doImport(instance, new File(pathToZip), new PortalImportOptions());
				
				return CallParts.CONFIRMATION;
			}
		});
	}
	
	
	private Thread truncateProcess() {
		
		return InstanceAdministrator.getAdministrator(instance).createProcess(new DesignerAdministrationProcess("jDesigner - Database truncate", server, service) {
			
			public Object performProcess() throws Throwable {
				
				// Designer connectivity is switched off for the reset. The finally block switches
				// it back on even if the reset or the clear throws.
				DesignerServices.manageDesignerConnectable(instance, false);
				
				try {
					
					PortalImportOptions importOptions = new PortalImportOptions();
					importOptions.importCompatibleOptions("delete-all");
					
					PortalImportDeletes.doReset((SQLConnector)instance.getPalioConnector(), importOptions);
					
					// The instance is cleared after the database reset and before connectivity is
					// restored.
					instance.clear();
				}
				finally {
					
					DesignerServices.manageDesignerConnectable(instance, true);
				}
				
				return CallParts.CONFIRMATION;
			}
		});
	}
	
	
	private Thread dumpProcess() {
		
		return InstanceAdministrator.getAdministrator(instance).createProcess(new DesignerAdministrationProcess("jDesigner - Database dump", server, service) {
			
			public Object performProcess() throws Throwable {
				
				// The export uses the context, storage directory and prefix given at construction,
				// not the instance.
				PortalExport.doExport(context, storage, prefix);
				
				return CallParts.CONFIRMATION;
			}
		});
	}
}
