/*
 * Exercises the designer listener over the omea protocol as the designer client does. start
 * inserts two designer users with masked passwords, one of them read-only, and each test opens its
 * own client that logs in with instance, login and password. ask sends one request on a fresh call
 * and returns the single reply. Many services return a refusal or error as the reply value instead
 * of throwing it. The tests cover login, modules, compiler and executor, connectors, schema,
 * patches, portal files, version control, scheduler and admin users.
 */
package palio.listeners;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.Instance;
import palio.connectors.SQLQueryResult;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;
import palio.test.ServerTestSupport;
import palio.services.portal.importing.PortalImportOptions;
import palio.util.Passwords;

import pl.com.torn.evvotix.lang.classes.PalioClassRegistryException;
import pl.com.torn.evvotix.portal.schema.DatabaseSchemaFile;
import pl.com.torn.evvotix.portal.versionControl.VersionControlState;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.GenericClient;

/** The designer listener (port 15465 of the test instance) as the designer client uses it. */
public class DesignerServiceTest {

	/**
	 * Needed by maskPassword, since passwords are masked per instance.
	 */
	private static Instance instance;

	/**
	 * RemoteConnectorTest calls this too, and "on conflict do nothing" makes a second run leave
	 * the rows as they are.
	 */
	@BeforeClass
	public static void start() throws Exception {
		instance = ServerTestSupport.start();
		addDesigner(9001, "anna", "anna-pw", "designer");
		addDesigner(9002, "reader", "reader-pw", "designer-readonly");
	}

	/**
	 * The masked password goes into the SQL as hex text, and PostgreSQL's decode turns it back
	 * into bytes.
	 */
	static void addDesigner(long id, String login, String password, String role) throws Exception {
		ServerTestSupport.sql("insert into DS_USERS (ID, LOGIN, FIRST_NAME, LAST_NAME, CREATE_DATE, LOCKED, PASSWORD) values (" + id
				+ ", '" + login + "', 'First', 'Last', now(), 'N', decode('" + hex(Passwords.maskPassword(password, instance)) + "', 'hex')) on conflict do nothing",
				"insert into DS_ROLES (ID, DS_USER_ID, SYSTEM_ID) values (" + id + ", " + id + ", '" + role + "') on conflict do nothing");
	}

	/**
	 * Writes two lowercase hex digits per byte, negative bytes included; for example {10, -1}
	 * gives "0aff".
	 */
	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** A client of the designer listener logged into the test instance. */
	static GenericClient client(final String login, final String password) {
		// Subscription events are ignored; authorization sends instance name, login and password
		// on each connection.
		return new DefaultClient("127.0.0.1", 15465, 1, new GenericClient.Delegate() {
			public void subscriptionStarted() {
			}

			public void subscriptionFailed(OmeaException e) {
			}

			public void authorization(Call call) throws OmeaException {
				call.say(new Object[] { ServerTestSupport.INSTANCE, login, password });
			}
		}, new DefaultTimeouts());
	}

	/**
	 * Opens a new call for every request, so each call carries exactly one request and one reply.
	 */
	static Object ask(GenericClient client, String service, Object request) throws OmeaException {
		Call call = client.openCall(service);
		call.say(request);
		return call.listenTo();
	}

	@Test
	public void loginAsDesignerOrAdminAndRefusal() throws Exception {
		GenericClient anna = client("anna", "anna-pw");
		Call call = anna.openCall("palio.instance");
		call.say(new Object[] { "palio.instance.info" });
		assertEquals(ServerTestSupport.INSTANCE, ((Map<?, ?>) call.listenTo()).get("name"));
		assertTrue(call.getAuthorizedUser() instanceof DesignerUser);
		try {
			client("anna", "wrong").openCall("palio.instance");
			fail("bad password accepted");
		} catch (OmeaException e) {
			// Any refusal with a message is accepted; its wording is not checked.
			assertTrue(e.getMessage(), e.getMessage() != null);
		}
		GenericClient root = client("root", "root-pw");
		call = root.openCall("palio.modules");
		call.say(null);
		assertTrue(call.getAuthorizedUser() instanceof AdminUser);
		// The admin is authorized, but the refusal arrives as the reply value, not as a thrown
		// exception.
		assertEquals("You have not privileges !", ((OmeaException) call.listenTo()).getMessage());
		// palio.commons: the designer changes her password, the old one no longer logs in
		assertEquals(CallParts.CONFIRMATION, ask(anna, "palio.commons", new Object[] { "palio.commons.change-password", null, "anna-pw", "anna-pw2" }));
		assertEquals(ServerTestSupport.INSTANCE, ((Map<?, ?>) ask(client("anna", "anna-pw2"), "palio.instance", new Object[] { "palio.instance.info" })).get("name"));
		try {
			client("anna", "anna-pw").openCall("palio.instance");
			fail("old password accepted");
		} catch (OmeaException expected) {
		}
		assertEquals(CallParts.CONFIRMATION, ask(anna, "palio.commons", new Object[] { "palio.commons.change-password", null, "anna-pw2", "anna-pw" }));
	}

	@Test
	public void modulesClassesInvokeAndLang() throws Exception {
		GenericClient reader = client("reader", "reader-pw");
		// The read-only role may list modules, and the list includes sql.
		assertTrue(((List<?>) ask(reader, "palio.modules", null)).contains("sql"));
		assertEquals("abc", ask(reader, "palio.module.invoke", new Object[] { "text", "removeSpaces", new Object[] { "a b c" } }));
		// With a null request, invoke answers a map that has the key palio.
		assertTrue(((Map<?, ?>) ask(reader, "palio.module.invoke", null)).containsKey("palio"));
		// An unknown class comes back as an exception object in the reply.
		assertTrue(ask(reader, "palio.classes", "NoSuchClass") instanceof PalioClassRegistryException);
		// palio.lang is for the designer role only
		assertEquals("You have not privileges !", ((OmeaException) ask(reader, "palio.lang", new Object[] { "NL", "xx" })).getMessage());
		GenericClient anna = client("anna", "anna-pw");
		// The reply is the id of the new language, which must equal the P_LANGS row with code xx.
		Object languageId = ask(anna, "palio.lang", new Object[] { "NL", "xx" });
		assertEquals(languageId, ((Number) ServerTestSupport.query("select ID from P_LANGS where CODE = 'xx'")).longValue());
	}

	@Test
	public void compilerAndExecutor() throws Exception {
		GenericClient anna = client("anna", "anna-pw");
		// An empty array means the source compiled without errors.
		assertArrayEquals(new String[0], (String[]) ask(anna, "palio.compiler", new Object[] { 1L, "ok", "$=(@a, 1)$@a" }));
		assertTrue(((String[]) ask(anna, "palio.compiler", new Object[] { 1L, "bad", "$noSuchModule.noSuchFunction(" })).length > 0);
		long objectId = ServerTestSupport.addPage("executed", 1, "six=$+(2, 4)", false) - 1;
		// A bare object id runs the object synchronously and replies with its output.
		assertEquals("six=6", ((String) ask(anna, "palio.executor", objectId)).trim());
		// asynchronous: confirmed at once, the output is pushed to the user
		assertEquals(CallParts.CONFIRMATION, ask(anna, "palio.executor", new Object[] { objectId }));
		// Waits up to 20000 ms for the push, which is the array [objectId, output].
		Object[] pushed = (Object[]) anna.nextMessage("palio.executor", 20000);
		assertEquals(objectId, pushed[0]);
		assertEquals("six=6", ((String) pushed[1]).trim());
	}

	@Test
	public void connectorsAndSchema() throws Exception {
		GenericClient anna = client("anna", "anna-pw");
		assertTrue(((Map<?, ?>) ask(anna, "palio.connectors", null)).containsKey("palio"));
		// The rows come back as SQLQueryResult; data holds one Object[] per row.
		SQLQueryResult rows = (SQLQueryResult) ask(anna, "palio.connectors", new Object[] { "palio", "select LOGIN from DS_USERS where ID = 9002", 1L, 10 });
		assertEquals("reader", rows.data.get(0)[0]);
		String schema = "<database><table name=\"X_REMOTE\" virtual=\"N\"><primaryKey constraint=\"XRem_PK\"><fieldName>ID</fieldName></primaryKey>"
				+ "<field name=\"ID\" type=\"number\" option=\"8\" notNull=\"Y\"/></table></database>";
		// GENERATE only returns DDL text for the given schema XML.
		assertTrue(((String) ask(anna, "palio.schema", new String[] { "GENERATE", null, schema, "CUSTOM", "PostgreSQL" })).contains("create table X_REMOTE"));
		// PUT answers an array whose first element is the new file id, and the stored content is
		// the schema text unchanged.
		Long fileId = (Long) ((Object[]) ask(anna, "palio.schema", new String[] { "PUT", "remote", "1", schema }))[0];
		assertEquals(schema, ServerTestSupport.query("select CONTENT from P_SCHEMA_FILES where ID = ?", fileId));
		assertTrue(((List<?>) ask(anna, "palio.schema", new String[] { "GET" })).get(0) instanceof DatabaseSchemaFile);
		assertEquals(CallParts.CONFIRMATION, ask(anna, "palio.schema", new String[] { "EXECUTE", "create table X_EXECUTED (ID integer)", "palio" }));
		// EXECUTE really ran the DDL on the palio connector: the table exists and is empty.
		assertEquals(0L, ((Number) ServerTestSupport.query("select count(*) from X_EXECUTED")).longValue());
		// read-only designers may not execute
		assertTrue(ask(client("reader", "reader-pw"), "palio.schema", new String[] { "EXECUTE", "drop table X_EXECUTED", "palio" }) instanceof Exception);
	}

	@Test
	public void patchesAndPortalFiles() throws Exception {
		ServerTestSupport.sql("insert into DS_PATCHES (ID, START_DATE, END_DATE, NAME, CONTENT) values (9100, now(), now(), 'p', decode('0102030405', 'hex'))");
		GenericClient anna = client("anna", "anna-pw");
		Call call = anna.openCall("palio.patches");
		call.say(new Object[] { "DOWNLOAD", 9100L });
		// DOWNLOAD answers twice on the same call: the length (5) first, then the bytes.
		assertEquals(5, call.listenTo());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, (byte[]) call.listenTo());
		// upload: the file in chunks, confirmed, then the import runs in the background and its result is pushed
		call = anna.openCall("palio.portal-files");
		call.say(new PortalImportOptions());
		assertEquals(CallParts.CONFIRMATION, call.listenTo());
		// One chunk of bytes, then two confirmations to end the upload; the listener confirms once
		// more.
		call.say("not a zip".getBytes());
		call.say(CallParts.CONFIRMATION);
		call.say(CallParts.CONFIRMATION);
		assertEquals(CallParts.CONFIRMATION, call.listenTo());
		// The bytes are not a zip, so the background import fails and its exception is pushed.
		assertTrue(anna.nextMessage("palio.portal-files", 20000) instanceof Exception);
	}

	@Test
	public void versioningVersionControlSchedulerAdminUsers() throws Exception {
		GenericClient anna = client("anna", "anna-pw");
		assertEquals(0, ((java.util.Collection<?>) ask(anna, "palio.versioning", new Object[] { "LIST_DIRTIES", true })).size());
		// Subscribing first is what lets the state pushed after marking reach this client.
		anna.subscribe("palio.version-control");
		assertTrue(ask(anna, "palio.version-control", null) instanceof VersionControlState);
		// A set of ids marks objects as edited; it is confirmed, and the new state is pushed.
		assertEquals(CallParts.CONFIRMATION, ask(anna, "palio.version-control", new java.util.HashSet<Long>(java.util.Arrays.asList(1001L))));
		assertTrue(anna.nextMessage("palio.version-control", 20000) instanceof VersionControlState);
		// An unknown job id is answered with an error naming that id.
		assertTrue(((Throwable) ask(anna, "palio.scheduler", new Object[] { "GET_STATE", 999L })).getMessage().contains("999"));
		// admin users: an instance admin creates a designer user, who logs in
		Long id = (Long) ask(client("root", "root-pw"), "palio.admin-users", new Object[] { "palio.admin-users.create", "newbie", "N", "B", "newbie-pw", "d" });
		assertEquals("newbie", ServerTestSupport.query("select LOGIN from DS_USERS where ID = ?", id));
		assertTrue(client("newbie", "newbie-pw").openCall("palio.instance").getAuthorizedUser() instanceof DesignerUser);
		assertEquals("Service available only for AdminUser", ((OmeaException) ask(anna, "palio.admin-users", new Object[] { "palio.admin-users.create" })).getMessage());
	}
}
