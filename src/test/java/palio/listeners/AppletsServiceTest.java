/*
 * Opens calls on the applets listener, where the client authorizes with the instance name, a
 * session id and a session key. The test shows that a call is authorized as a session user but
 * serves no designer service, and that an unknown session is refused when the call is opened.
 */
package palio.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import palio.services.users.SessionUser;
import palio.test.ServerTestSupport;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.GenericClient;

/** The applets listener (port 15455): users are authorized by a session of the instance. */
public class AppletsServiceTest {

	/**
	 * The delegate ignores subscription events and answers authorization with instance, session id
	 * and key.
	 */
	private static GenericClient client(final Long sessionId, final String sessionKey) {
		return new DefaultClient("127.0.0.1", 15455, 1, new GenericClient.Delegate() {
			public void subscriptionStarted() {
			}

			public void subscriptionFailed(OmeaException e) {
			}

			public void authorization(Call call) throws OmeaException {
				call.say(new Object[] { ServerTestSupport.INSTANCE, sessionId, sessionKey });
			}
		}, new DefaultTimeouts());
	}

	@Test
	public void sessionUserLogsInAndUnknownSessionIsRefused() throws Exception {
		ServerTestSupport.start();
		// Even with a null session id and key, the call is authorized as a SessionUser.
		Call call = client(null, null).openCall("palio.instance");
		assertTrue(call.getAuthorizedUser() instanceof SessionUser);
		call.say(null);
		try {
			// The call opens, but listening fails because this listener does not serve
			// palio.instance.
			call.listenTo();
			fail("the applets listener serves no designer service");
		} catch (OmeaException e) {
			assertEquals("No service palio.instance", e.getMessage());
		}
		try {
			// An id and key that match no session are refused at openCall, before any request.
			client(424242L, "no-such-key").openCall("palio.instance");
			fail("unknown session accepted");
		} catch (OmeaException expected) {
		}
	}
}
