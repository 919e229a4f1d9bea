/*
 * Receives an uploaded portal zip over a call and imports it in a background administration
 * process. The exchange runs in a fixed order: check that a process may start, create a temp file,
 * confirm, receive the file, wait for a confirmation or CANCELLED, then start the import and
 * confirm again. The request object itself supplies the PortalImportOptions for the import. The
 * temp file is deleted when the upload fails, when the client cancels, and after the import ends.
 */
package palio.services.portal.agents;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import palio.Instance;
import palio.PalioException;
import palio.services.DesignerAdministrationProcess;
import palio.services.InstanceAdministrator;
import palio.services.portal.importing.PortalImport;
import palio.services.portal.importing.PortalImportOptions;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.UploadFileProtocole;
import torn.omea.net.User;

public class PortalFilesAgent implements ServiceAgent {
	
	
	private final Instance instance;
	private final Server server;
	private final String service;
	
	
	public PortalFilesAgent(Instance instance, Server server, String service) {
		
		this.instance = instance;
		this.server = server;
		this.service = service;
	}
	
	
	public void removeNotificationListener(User user) { }
	
	
	public void addNotificationListener(User user) { }
	
	public synchronized void handleCall(Object request, Call call) throws OmeaException {
		
		InstanceAdministrator administrator = InstanceAdministrator.getAdministrator(instance);
		
		try {
			
			administrator.canStartProcess();
		}
		catch (PalioException e) {
			
			call.say(e);
			return;
		}
		
		File tempFile;
		OutputStream target;
		
		try {
			
			tempFile = File.createTempFile("PortalFile_", ".zip");
			target = new BufferedOutputStream(new FileOutputStream(tempFile));
		}
		catch (IOException e) {
			
			call.say(e);
			return;
		}
		
		call.say(CallParts.CONFIRMATION);
		
		// A false result means the transfer failed: the partly written temp file is removed, and
		// no further reply is sent.
		if (!UploadFileProtocole.receiveFile(target, call)) {
			
			if (tempFile.exists()) tempFile.delete();
			return;
		}
		
		// After the file, the client must send either CANCELLED or a confirmation; a CANCELLED is
		// echoed back.
		Object continueRequest = call.listenTo();
		
		if (continueRequest.equals("CANCELLED")) {
			
			tempFile.delete();
			call.say("CANCELLED");
			return;
		}
		
		assert (continueRequest.equals(CallParts.CONFIRMATION));
		
		try {
			
			administrator.startProcess(executeLater(tempFile.getPath(), (PortalImportOptions)request), call.getAuthorizedUser());
			call.say(CallParts.CONFIRMATION);
		}
		catch (PalioException e) {
			
			call.say(e);
			return;
		}
	}
	
	
	private Thread executeLater(final String pathToZip, final PortalImportOptions importOptions) {
		
		return InstanceAdministrator.getAdministrator(instance).createProcess(new DesignerAdministrationProcess("Portal file execution: " + pathToZip, server, service) {
			
			public Object performProcess() throws Throwable {
				
				try {
					
					PortalImport.doImport(instance, new File(pathToZip), importOptions);
				}
				finally {
					
					// Deleting in finally removes the temp zip whether the import succeeds or
					// throws.
					new File(pathToZip).delete();
				}
				
				return CallParts.CONFIRMATION;
			}
		});
	}
}
