/*
 * Runs the LDAP connector and the $ldap module against an UnboundID in-memory directory on
 * loopback port 38911. The directory holds the base dc=palio,dc=test, an ou=people unit and one
 * person, alice, with a password. One page searches and checks alice's credentials, right and
 * wrong. Another uses a connector with bad credentials and expects the bind failure in its output.
 */
package palio.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import palio.test.ServerTestSupport;
import palio.test.ServerTestSupport.Response;

/** LDAPConnector / LDAPConnection and the $ldap module against an in-memory LDAP server on loopback. */
public class LDAPConnectorTest {

	private static InMemoryDirectoryServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// dc=palio,dc=test is the only base DN the directory accepts, so every entry added below
		// sits under it.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=palio,dc=test");
		// This extra bind identity is the only account, besides alice, that can bind.
		config.addAdditionalBindCredentials("cn=admin,dc=palio,dc=test", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 38911, null));
		server = new InMemoryDirectoryServer(config);
		// Entries are added parent first, because the directory refuses an entry whose parent is
		// missing.
		server.add("dn: dc=palio,dc=test", "objectClass: top", "objectClass: domain", "dc: palio");
		server.add("dn: ou=people,dc=palio,dc=test", "objectClass: top", "objectClass: organizationalUnit", "ou: people");
		server.add("dn: uid=alice,ou=people,dc=palio,dc=test", "objectClass: top", "objectClass: person", "objectClass: organizationalPerson",
				"objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: Palio", "userPassword: alicepw");
		server.startListening();
	}

	@AfterClass
	public static void stopServer() {
		// Passing true to shutDown also closes the connections still open.
		server.shutDown(true);
	}

	@Test
	public void searchAndLoginCheck() throws Exception {
		ServerTestSupport.start();
		// The search is relative to ou=people and filters on uid=alice, so a single result is
		// expected. Then alice's password gives true and "wrong" gives false.
		long page = ServerTestSupport.addPage("ldap_search", 1, "$ldap.search(\"ldap\", \"ou=people\", \"(uid=alice)\", 2, 10, 5000)"
				+ "|$ldap.checkAuthorization(\"ldap://127.0.0.1:38911\", \"uid=alice,ou=people,dc=palio,dc=test\", \"alicepw\")"
				+ "|$ldap.checkAuthorization(\"ldap://127.0.0.1:38911\", \"uid=alice,ou=people,dc=palio,dc=test\", \"wrong\")", false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		assertEquals(response.toString(), "[uid=alice]|true|false", response.body.trim());
	}

	@Test
	public void wrongCredentialsAreRefused() throws Exception {
		ServerTestSupport.start();
		long page = ServerTestSupport.addPage("ldap_bad", 1, "$ldap.list(\"ldapbad\", \"ou=people\")", false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		// LDAP result code 49 means invalid credentials, which "ldapbad" gets when it binds.
		assertTrue(response.body, response.body.contains("Connector ldapbad") && response.body.contains("error code 49"));
	}
}
