/*
 * Calls the server service with no security header and compares the returned details with the
 * running server's version and the test instance name. Those fields are read by reflection because
 * the result class has no getters for them.
 */
package palio.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import palio.PalioServer;
import palio.test.ServerTestSupport;

import pl.com.torn.evvotix.server.PalioServerDetails;
import pl.com.torn.evvotix.server.PalioServerService;

/** /designer/server: the server's version and instances, without login. */
public class PalioServerServiceTest {

	@Test
	public void getDetails() throws Exception {
		// Called only so that the server is up; the returned password is not needed because this
		// service is called without login.
		DesignerClient.start();
		PalioServerDetails details = DesignerClient.service(PalioServerService.class, "server", null, null).getDetails();
		assertEquals(PalioServer.getSpecificationVersion(), DesignerClient.field(details, "version"));
		assertTrue(((List<?>) DesignerClient.field(details, "instances")).contains(ServerTestSupport.INSTANCE));
	}
}
