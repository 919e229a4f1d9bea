/*
 * Starts the test server and creates a user through a page script. It then checks that the Echo
 * service's WSDL is served and that an unknown service answers 404. SOAP calls carrying a
 * WS-Security plain-text user name token must succeed with the right password and fault with a
 * wrong one. Echo reads the current session's user from Instance, so its reply shows which user
 * the token logged in.
 */
package palio.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import javax.jws.WebService;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.Instance;
import palio.test.ServerTestSupport;
import palio.test.ServerTestSupport.Response;

/** A web service configured in the instance XML (webservices.xml), called with a WS-Security user name token. */
public class WebServicesTest {

	/**
	 * This namespace must match the one bound to the e prefix in the envelope that call builds.
	 */
	@WebService(targetNamespace = "http://webservices.palio/")
	public static class Echo {
		public String hello(String name) throws Exception {
			Instance instance = Instance.getCurrent().getInstance();
			// The name comes from the session's user ID, so a reply ending "from ws_user" proves
			// the token authenticated that user.
			return "hello " + name + " from " + instance.getUser(Instance.getCurrent().getSession().getUserID()).getName();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		ServerTestSupport.start();
	}

	@Test
	public void serviceAnswersValidUserAndRefusesBadOne() throws Exception {
		long page = ServerTestSupport.addPage("ws_user", 101, "print palio.Groovy.module('user').addUser('ws_user', 'Secret1234')", false);
		// Requesting the page runs its script, creating ws_user before any SOAP call.
		assertEquals(200, ServerTestSupport.get(ServerTestSupport.pageUrl(page, null)).status);
		Response wsdl = ServerTestSupport.get("ws/test/Echo?wsdl");
		assertTrue(wsdl.toString(), wsdl.body.contains("hello"));
		assertEquals(404, ServerTestSupport.get("ws/test/NoSuchService?wsdl").status);

		String answer = call("Secret1234");
		assertTrue(answer, answer.contains("<return>hello ala from ws_user</return>"));
		answer = call("wrong");
		// A wrong password must produce a SOAP fault and no greeting.
		assertTrue(answer, answer.contains("Fault") && !answer.contains("hello ala"));
	}

	private static String call(String password) throws Exception {
		// The envelope passes "ala" as arg0 and always sends user ws_user; only the password text
		// varies.
		return ServerTestSupport.post("ws/test/Echo", "text/xml; charset=UTF-8", ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>"
				+ "<wsse:Security s:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
				+ "<wsse:UsernameToken><wsse:Username>ws_user</wsse:Username><wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/"
				+ "oasis-200401-wss-username-token-profile-1.0#PasswordText\">" + password + "</wsse:Password></wsse:UsernameToken>"
				+ "</wsse:Security></s:Header><s:Body><e:hello xmlns:e=\"http://webservices.palio/\"><arg0>ala</arg0></e:hello>"
				+ "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8), null).body;
	}
}
