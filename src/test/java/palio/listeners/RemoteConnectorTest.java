package palio.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.LinkedList;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.InstancesConfiguration;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.config.ConfigurationUtils;
import palio.connectors.PalioConnectable;
import palio.connectors.RemoteConnector;
import palio.connectors.SQLConnectable;
import palio.pelements.PUser;
import palio.services.portal.agents.VersionerMetaData;
import palio.test.ServerTestSupport;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;

/**
 * A second instance "remote" reading the test instance through its GenericPalioListener (port 15475). Its own palio
 * connector is SQL: a netobjects:// palio connector cannot host an instance (its fastRead is not implemented).
 */
public class RemoteConnectorTest {

	private static Instance remote;

	@BeforeClass
	public static void start() throws Exception {
		ServerTestSupport.start();
		// The designer listener set up there is what the versioner source configured below calls.
		DesignerServiceTest.start();
		// The correct credentials are shared by the first and rpc connectors, while intruder and
		// rpcIntruder use the same user with a wrong password.
		String login = "<param name=\"user\" value=\"remote\"/><param name=\"password\" value=\"remote-pw\"/>";
		InstancesConfiguration.startInstanceFromDOM(ConfigurationUtils.loadDocumentFromText("<instance type=\"STANDARD\">"
				+ "<connector class=\"PostgreSQLConnector\" name=\"palio\" url=\"" + ServerTestSupport.jdbcUrl() + "\"><param name=\"user\" value=\"postgres\"/></connector>"
				+ "<connector name=\"first\" url=\"netobjects://127.0.0.1:15475/test\">" + login + "</connector>"
				+ "<connector name=\"rpc\" url=\"remote://127.0.0.1:15475/test\">" + login + "</connector>"
				+ "<connector name=\"intruder\" url=\"netobjects://127.0.0.1:15475/test\"><param name=\"user\" value=\"remote\"/>"
				+ "<param name=\"password\" value=\"wrong\"/></connector>"
				+ "<connector name=\"rpcIntruder\" url=\"remote://127.0.0.1:15475/test\"><param name=\"user\" value=\"remote\"/>"
				+ "<param name=\"password\" value=\"wrong\"/></connector>"
				+ "<versioner><source url=\"anna@127.0.0.1:15465/test\"><param name=\"password\" value=\"anna-pw\"/></source></versioner></instance>").getDocumentElement(), "remote", "RemoteConnectorTest");
		// Polls up to 300 times at 100 ms, about 30 s, fetching the instance anew each round
		// because it is null until registered.
		for (int i = 0; i < 300 && (remote == null || !remote.isStateMinimumAt(InstanceLifeCycleState.RUNNING)); i++) {
			Thread.sleep(100);
			remote = PalioServer.getInstance("remote");
		}
		assertTrue("instance remote did not start", remote != null && remote.isStateMinimumAt(InstanceLifeCycleState.RUNNING));
	}

	@Test
	public void netobjectsQueriesAndRefusal() throws Exception {
		SQLConnectable first = (SQLConnectable) remote.getConnector("first");
		ServerTestSupport.sql("create table X_NETOBJECTS (ID integer, NAME varchar(10))");
		// write returns the update count, 1 for the single inserted row.
		assertEquals(Integer.valueOf(1), first.write("insert into X_NETOBJECTS values (?, ?)", new Object[] { 7, "seven" }));
		// Each row comes back as an Object[] of column values.
		LinkedList<?> rows = first.read("select NAME from X_NETOBJECTS where ID = ?", new Object[] { 7 });
		assertEquals("seven", ((Object[]) rows.get(0))[0]);
		// The wrong password has to surface as a PalioException on the first read.
		try {
			((SQLConnectable) remote.getConnector("intruder")).read("select 1");
			fail("wrong password accepted");
		} catch (PalioException expected) {
		}
	}

	@Test
	public void pagesAndUsersKeepTheirSettingsOverNetobjects() throws Exception {
		long page = ServerTestSupport.addPage("remote_nocheck", 201, "x", false);
		ServerTestSupport.sql("update P_PAGES set NO_CHECKSUM = 'Y' where ID = " + page,
				"insert into P_USERS (ID, LOGIN, PASSWORD, STATUS, CREATED, SESSION_TIMEOUT, LANGUAGE) values (1911, 'remote_user', 'x', 'N', now(), 5, 'en')");
		PalioConnectable first = (PalioConnectable) remote.getConnector("first");
		// Page and user are read over netobjects to check that noChecksum, session timeout and
		// language come through the transfer.
		assertTrue(first.getPage(page).noChecksum());
		PUser user = first.getUser(1911L);
		assertEquals(Long.valueOf(5), user.getSessionTimeout());
		assertEquals(new Locale("en"), user.getLocale());
	}

	@Test
	public void remoteConnectorInvokesModulesAndObjectsOfTheFirstInstance() throws Exception {
		// the first call over the new connection, from a page of the second instance, reads the first one's current instance
		long page = ServerTestSupport.addPage("remoteUpper", 101, "print palio.Instance.getCurrent().getInstance().getConnector('rpc').invoke('text', 'toUpper', ['abc'] as Object[])", false);
		remote.clear(Instance.OBJECT, java.util.Collections.singletonList(page - 1)); // its Groovy source written for this instance too
		StringBuilder url = new StringBuilder("html.run?_Instance=remote&_PageID=" + page);
		// The page has no NO_CHECKSUM flag, so the URL is signed with remote's SID.
		Utils.HTTPaddCheckSum(remote.getSID(), url, url.indexOf("?") + 1);
		assertEquals("ABC", ServerTestSupport.ok(ServerTestSupport.get(url.toString().replace("&amp;", "&"))).trim());
		RemoteConnector rpc = (RemoteConnector) remote.getConnector("rpc");
		ServerTestSupport.sql("create table X_REMOTE (ID integer, NAME varchar(10))", "insert into X_REMOTE values (3, 'three')");
		// invoke calls a module method by module and method name with an argument array, and here
		// sql.read returns the rows as a list.
		LinkedList<?> rows = (LinkedList<?>) rpc.invoke("sql", "read", new Object[] { "select NAME from X_REMOTE where ID = ?", new Object[] { 3 } });
		assertEquals("three", ((Object[]) rows.get(0))[0]);
		assertEquals("ab", rpc.invoke("text", "removeSpaces", new Object[] { "a b" }));
		ServerTestSupport.addPage("remoteProduct", 101, "palio.Instance.getCurrent().getInstance().getName() + ':' + args[0] * args[1]", false);
		// invokeObject runs an object by its code, here the new page's body: the instance name
		// test shows it ran on the first instance, and 6 times 7 gives 42.
		assertEquals("test:42", rpc.invokeObject("remoteProduct_body", new Object[] { 6, 7 }));
		try {
			((RemoteConnector) remote.getConnector("rpcIntruder")).invoke("text", "removeSpaces", new Object[] { "a b" });
			fail("wrong password accepted");
		} catch (PalioException expected) {
		}
	}

	@Test
	public void versionerSourceCallsTheFirstInstancesDesignerListener() throws Exception {
		try {
			// No version with this id exists, so the call has to fail.
			remote.getVersionerSource().get(VersionerMetaData.versions().getObjectId(987654L));
			fail("there is no such version");
		} catch (OmeaIOException e) {
			// An I/O failure is rethrown, so that only a non-I/O OmeaException counts as the
			// answer the test expects.
			throw e;
		} catch (OmeaException e) {
			// answered by palio.versioner-sql of the test instance: anna is no versioner
		}
	}
}
