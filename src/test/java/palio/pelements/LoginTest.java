/*
 * Logs in and out over HTTP against two instances: "test" keeps the session in the URL, and
 * "cookies" keeps it in cookies. Before the tests, fill writes the same privilege, role, users and
 * pages into each instance's database, using page and insert. The tests then start from an address
 * built with the instance's checksum. Links are read from page bodies written as name=/palio/path|
 * pairs. Each request goes through ServerTestSupport.post, and the Set-Cookie headers are carried
 * along as a Cookie header. ServerTestSupport.start must run before fill, because jdbcUrl depends
 * on the database it creates.
 */
package palio.pelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.PalioServer;
import palio.Utils;
import palio.test.ServerTestSupport;
import palio.test.ServerTestSupport.Response;

/**
 * Login through html.run (Page.login's address with the form's _UserName/_Password), a protected page with and
 * without its privilege, logout; the session in the URL (instance "test") or in cookies (instance "cookies").
 */
public class LoginTest {

	/**
	 * Page IDs for the four pages. page() gives each page's body object the page ID minus 100, so
	 * 911 to 914 map to objects 811 to 814.
	 */
	private static final long PROTECTED = 911, LOGIN = 912, ONCE = 913, LINKS = 914;

	@BeforeClass
	public static void start() throws Exception {
		ServerTestSupport.start();
		fill(instance("test"), ServerTestSupport.jdbcUrl(), "postgres");
		fill(instance("cookies"), "jdbc:hsqldb:mem:" + ServerTestSupport.jdbcUrl().replaceAll(".*/", ""), "SA");
	}

	@Test
	public void loginReachesProtectedPageUntilLogoutWithSessionInUrl() throws Exception {
		loginLogout("test", false);
	}

	@Test
	public void loginReachesProtectedPageUntilLogoutWithSessionInCookies() throws Exception {
		loginLogout("cookies", true);
	}

	private static void loginLogout(String instance, boolean cookies) throws Exception {
		// With no session, the page that needs the privilege is refused.
		assertEquals(403, request(address(instance, PROTECTED), null, null).status);
		// The login page publishes the login form's address under the name "form".
		String form = link(request(address(instance, LOGIN), null, null).body, "form");

		// the login form shows the protected page in the new session, which the page's links or the cookies carry
		Reply secret = request(form, "_UserName=alice&_Password=alice-pw", null);
		assertEquals(secret.body, 200, secret.status);
		assertTrue(secret.body, secret.body.startsWith("secret;"));
		String again = link(secret.body, "again");
		// The session travels in the link only when cookies are off: URL sessions must carry both
		// _SessionID and _SessionKey, and cookie sessions must carry neither.
		assertEquals(again, !cookies, again.contains("_SessionID=") && again.contains("_SessionKey="));
		// Only the cookie instance answers with Set-Cookie headers.
		assertEquals(cookies, secret.cookies != null);
		Reply reply = request(again, null, secret.cookies);
		assertEquals(reply.body, 200, reply.status);

		// logout shows the login page without a session; the session's address and cookies are refused
		reply = request(link(reply.body, "logout"), null, secret.cookies);
		assertEquals(reply.body, 200, reply.status);
		// The login page shown after logout links to the protected page with no session ID.
		assertFalse(reply.body, link(reply.body, "next").contains("_SessionID="));
		// Reusing the old session's address or cookies after logout is refused.
		assertEquals(403, request(again, null, secret.cookies).status);
	}

	@Test
	public void protectedPageRefusedWithoutPrivilegeOrPassword() throws Exception {
		// The user without the role is checked first, then a bad password, both against the "test"
		// instance.
		String form = link(request(address("test", LOGIN), null, null).body, "form");
		// bob logs in but lacks the privilege
		assertEquals(403, request(form, "_UserName=bob&_Password=bob-pw", null).status);
		// A correct password records LAST_LOGIN even though the page is then refused for lack of
		// the privilege.
		assertNotNull(ServerTestSupport.query("select LAST_LOGIN from P_USERS where LOGIN = 'bob'"));
		// a wrong password opens no session
		assertEquals(403, request(form, "_UserName=alice&_Password=nope", null).status);
		// Exactly one failed login must be counted in FAILED_LOGINS for the user who gave the
		// wrong password.
		assertEquals(1L, ((Number) ServerTestSupport.query("select FAILED_LOGINS from P_USERS where LOGIN = 'alice'")).longValue());
	}

	@Test
	public void requiredUniqueIdServesItsAddressOnce() throws Exception {
		// The links page gives the unique page's address, which must carry a _UniqueID parameter.
		String address = link(request(address("test", LINKS), null, null).body, "once");
		assertTrue(address, address.contains("_UniqueID="));
		assertEquals(200, request(address, null, null).status);
		// A second request with the same _UniqueID address is refused with 400.
		assertEquals(400, request(address, null, null).status);
		// The same page requested without any unique ID is also refused with 400.
		assertEquals(400, request(address("test", ONCE), null, null).status);
	}

	/** Privilege "secret" of role "readers"; alice has the role, bob none; passwords stored as the instance's digest; the pages. */
	private static void fill(Instance instance, String url, String user) throws Exception {
		// Both databases get the same IDs: privilege 901, role 902, and users 903 and 904,
		// connected with an empty password.
		try (Connection connection = DriverManager.getConnection(url, user, "")) {
			connection.createStatement().execute("insert into P_PRIVS (ID, CODE, NAME) values (901, 'secret', 'secret')");
			connection.createStatement().execute("insert into P_ROLES (ID, NAME) values (902, 'readers')");
			connection.createStatement().execute("insert into P_PRIVS_ROLES (P_PRIV_ID, P_ROLE_ID) values (901, 902)");
			for (String login : new String[] {"alice", "bob"}) {
				// Each password is stored as the instance's digest of the UTF-8 bytes of the login
				// plus "-pw", so the first user's stored value is the digest of "alice-pw".
				insert(connection, "insert into P_USERS (ID, LOGIN, PASSWORD, STATUS, CREATED) values (?, ?, ?, 'N', CURRENT_TIMESTAMP)",
						login.equals("alice") ? 903L : 904L, login, instance.getMessageDigest().digest((login + "-pw").getBytes(StandardCharsets.UTF_8)));
			}
			// Only user 903 gets the role, so only that user gains the privilege through it.
			connection.createStatement().execute("insert into P_USERS_ROLES_REGIONS (P_USER_ID, P_ROLE_ID) values (903, 902)");

			// Page bodies are written as name=link| pairs that link() can parse. Only this page is
			// protected, and it is tied to privilege 901 on the next line.
			page(connection, PROTECTED, "login_secret", "secret;again=$page.pageURL(\"login_secret\")|logout=$page.logout(\"login_form\")|", 1, "Y");
			connection.createStatement().execute("insert into P_PAGES_PRIVS (P_PAGE_ID, P_PRIV_ID) values (" + PROTECTED + ", 901)");
			page(connection, LOGIN, "login_form", "form=$page.login(\"login_secret\")|next=$page.pageURL(\"login_secret\")|", 1, "N");
			page(connection, ONCE, "unique_once", "served", 201, "N");
			// REQ_UNIQUE_ID is set by a separate update because page() does not write that column.
			connection.createStatement().execute("update P_PAGES set REQ_UNIQUE_ID = 'Y' where ID = " + ONCE);
			page(connection, LINKS, "unique_links", "once=$page.pageURL(\"unique_once\")|", 1, "N");
		}
	}

	/**
	 * Inserts the body object with ID id minus 100 and code suffixed "_body", then the page that
	 * shows it. For example, 913 gives object 813, "unique_once_body".
	 */
	private static void page(Connection connection, long id, String code, String body, int typeId, String isProtected) throws Exception {
		insert(connection, "insert into P_OBJECTS (ID, CODE, NAME, TAG, TYPE_ID, CREATED, LAST_UPDATED) values (?, ?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)",
				id - 100, code + "_body", code, body, typeId);
		insert(connection, "insert into P_PAGES (ID, CODE, NAME, P_OBJECT_ID_BODY, IS_PROTECTED, CREATED, LAST_UPDATED) values (?, ?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)",
				id, code, code, id - 100, isProtected);
	}

	private static void insert(Connection connection, String sql, Object... params) throws Exception {
		// Parameters are bound in order from index 1. setObject lets the driver choose the type
		// for each Long, String or byte[] value.
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			statement.executeUpdate();
		}
	}

	private static Instance instance(String name) throws InterruptedException {
		Instance instance = PalioServer.getInstance(name);
		// Polls up to 300 times at 100 ms, about 30 seconds, until the instance is at least
		// RUNNING.
		for (int i = 0; i < 300 && (instance == null || !instance.isStateMinimumAt(InstanceLifeCycleState.RUNNING)); i++) {
			Thread.sleep(100);
			instance = PalioServer.getInstance(name);
		}
		assertTrue(name + " runs", instance != null && instance.isStateMinimumAt(InstanceLifeCycleState.RUNNING));
		return instance;
	}

	/** The checksummed html.run address of a page of an instance. */
	private static String address(String instance, long pageID) {
		StringBuilder query = new StringBuilder("html.run?_Instance=" + instance + "&_PageID=" + pageID);
		// The checksum covers the part after '?'. The escaped &amp; is then turned back into & so
		// the result can be requested as a raw path.
		return Utils.HTTPaddCheckSum(PalioServer.getInstance(instance).getSID(), query, query.indexOf("?") + 1).replace("&amp;", "&");
	}

	private static String link(String body, String name) {
		// The name is put into the pattern as it stands. The group keeps what follows "/palio/" up
		// to the next '|', giving a path relative to the context, and the test fails if no such
		// link is found.
		Matcher link = Pattern.compile(name + "=/palio/([^|]*)\\|").matcher(body);
		assertTrue(body, link.find());
		return link.group(1).replace("&amp;", "&");
	}

	private static final class Reply {
		int status;
		String body;
		/** The cookies the response sets, as a Cookie header, or null. */
		String cookies;
	}

	/** GET, or POST of form (a login form), with the cookie header given. */
	private static Reply request(String path, String form, String cookies) throws Exception {
		// A null form gives a GET, because ServerTestSupport.post sends a body only when content
		// is non-null.
		Response response = ServerTestSupport.post(path, "application/x-www-form-urlencoded",
				form != null ? form.getBytes(StandardCharsets.UTF_8) : null, cookies);
		Reply reply = new Reply();
		reply.status = response.status;
		reply.body = response.body;
		List<String> set = response.connection.getHeaderFields().get("Set-Cookie");
		if (set != null) {
			// Only the name=value part of each cookie is kept, by cutting at the first ';', and
			// the parts are joined with "; ". For example, "a=1; Path=/" and "b=2" give "a=1;
			// b=2".
			reply.cookies = String.join("; ", set.stream().map(c -> c.replaceAll(";.*", "")).toArray(String[]::new));
		}
		return reply;
	}
}
