/*
 * Two tests against the shared server. One creates a version through the versioner context, has
 * VersionerAgent build a version file from it, then runs that file to restore a changed page. The
 * other exports the portal, places the zip as the admin patch file and starts the _Admin instance,
 * which must then hold the exported page. The agent's calls run as processes, so waitForProcess
 * polls until the administrator can start another one. CALL turns any Throwable the agent reports
 * into a test failure.
 */
package palio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.InstancesConfiguration;
import palio.PalioServer;
import palio.config.PalioConfig;
import palio.services.designer.DesignerServices;
import palio.services.portal.agents.VersionerAgent;
import palio.services.portal.agents.VersionerMetaData;
import palio.services.portal.exporting.PortalExport;
import palio.test.ServerTestSupport;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.net.Call;
import torn.omea.net.User;

/** Versioner files of an instance; the _Admin instance importing an export zip. */
public class VersionerAdminImportTest {

	/** A designer call without a remote client (the process' result is not sent back to anybody). */
	private static final Call CALL = new Call() {
		// Any Throwable the agent reports fails the test with it as the cause; other messages are
		// ignored.
		public void say(Object message) {
			if (message instanceof Throwable)
				throw new AssertionError("versioner said: " + message, (Throwable) message);
		}

		public Object listenTo() {
			return null;
		}

		public User getAuthorizedUser() {
			return null;
		}
	};

	/**
	 * canStartProcess throws PalioException while a process runs. The loop retries up to 300 times
	 * at 100 ms and returns quietly if none finishes.
	 */
	private static void waitForProcess(Instance instance) throws Exception {
		for (int i = 0; i < 300; i++) {
			try {
				InstanceAdministrator.getAdministrator(instance).canStartProcess();
				return;
			} catch (palio.PalioException running) {
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void versionFileIsCreatedAndExecuted() throws Exception {
		Instance instance = ServerTestSupport.start();
		long page = ServerTestSupport.addPage("versioner_versioned", 201, "version one", false);
		// a version, as the versioner client makes it through palio.versioner-sql
		TransactionContext transaction = new TransactionContext(DesignerServices.getVersionerContext(instance));
		OmeaObject version = transaction.newTransitoryObject(Queries.all(VersionerMetaData.versions()));
		version.makePermanent();
		version.setAttribute("name", "v1");
		transaction.commit();
		Long versionId = ((SimplePool.Id) version.getId()).getKey();
		Thread.sleep(20);

		VersionerAgent agent = new VersionerAgent(instance, null, "palio.versioner-files");
		// The arguments are the command name, the version's ID and null.
		agent.handleCall(new Object[] { "palio.versioner-files.create", versionId, null }, CALL);
		waitForProcess(instance);
		// The created file is found by its version ID; null means no file was written.
		Number file = (Number) ServerTestSupport.query("select ID from DS_VERSION_FILES where VERSION_ID = ?", versionId);
		assertNotNull("version file", file);
		Long fileId = file.longValue();
		byte[] zip = (byte[]) DesignerServices.getVersionerContext(instance).get(VersionerMetaData.contents().getObjectId(fileId)).getAttribute("content");
		// The content must be longer than 100 bytes and start with "PK", the signature of a zip.
		assertTrue(zip.length > 100 && zip[0] == 'P' && zip[1] == 'K');

		// The body object is page - 1; changing its TAG lets the execution be seen by its result.
		ServerTestSupport.sql("update P_OBJECTS set TAG = 'changed' where ID = " + (page - 1));
		// Running the file with an empty argument array brings back the body text saved in the
		// version.
		agent.handleCall(new Object[] { "palio.versioner-files.execute", fileId, new Object[0] }, CALL);
		waitForProcess(instance);
		assertEquals("version one", ServerTestSupport.get(ServerTestSupport.pageUrl(page, null)).body);
	}

	@Test
	public void adminInstanceImportsAnExport() throws Exception {
		Instance instance = ServerTestSupport.start();
		ServerTestSupport.addPage("versioner_admin", 201, "admin page", false);
		File zip = File.createTempFile("versioner_admin", ".zip");
		PortalExport.doExport(DesignerServices.getPalioDesignerServer(instance), zip, null, null, false);
		// Any existing admin patch file is replaced. The finally block deletes it whether or not
		// the checks pass.
		Files.move(zip.toPath(), PalioConfig.ADMIN_PATCH_FILE.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try {
			InstancesConfiguration.startAdminInstance();
			Instance admin = null;
			// Polls up to 300 times at 100 ms until _Admin exists and is at least RUNNING.
			for (int i = 0; i < 300 && (admin == null || !admin.isStateMinimumAt(InstanceLifeCycleState.RUNNING)); i++) {
				Thread.sleep(100);
				admin = PalioServer.getInstance("_Admin");
			}
			assertNotNull("_Admin started", admin);
			// Reads through _Admin's own palio connector. addPage stores the body under the page
			// code plus "_body".
			assertEquals("admin page", admin.getPalioConnector().readLine("select TAG from P_OBJECTS where CODE = ?",
					new Object[] { "versioner_admin_body" })[0]);
		} finally {
			PalioConfig.ADMIN_PATCH_FILE.delete();
		}
	}
}
