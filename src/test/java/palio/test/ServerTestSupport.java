package palio.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.PalioServer;
import palio.Utils;

/**
 * The web application as a user meets it: the project's web.xml in a real Jetty, one instance "test"
 * whose palio connector is a fresh PostgreSQL database (dropped when the JVM ends), started once per JVM.
 */
public final class ServerTestSupport {

	public static final String INSTANCE = "test";

	/**
	 * A local PostgreSQL; every connection here logs in as postgres with an empty password.
	 */
	private static final String PG = "jdbc:postgresql://127.0.0.1:5432/";

	private static String database;

	private static int port;

	private ServerTestSupport() {
	}

	/** Starts the server (once) and waits until the instance runs; extra XML goes into the instance file. */
	public static synchronized Instance start() throws Exception {
		// A null database means the server is not started yet; start is synchronized, so only the
		// first call builds it and later calls only wait.
		if (database == null) {
			// Unique per JVM: nanoTime in base 36, e.g. 1296 gives "100".
			database = "palio_test_" + Long.toString(System.nanoTime(), 36);
			execute(PG + "postgres", "create database " + database);
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					// "with (force)" ends sessions still open on the database, such as the
					// instance's own connections, which would otherwise block the drop.
					execute(PG + "postgres", "drop database if exists " + database + " with (force)");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}));
			File web = Files.createTempDirectory("palio-web").toFile();
			File webInf = new File(web, "WEB-INF");
			new File(webInf, "instances").mkdirs();
			Files.copy(new File("src/main/webapp/WEB-INF/web.xml").toPath(), new File(webInf, "web.xml").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			Files.copy(new File("src/test/resources/palio/test/webinf/urlrewrite.xml").toPath(), new File(webInf, "urlrewrite.xml").toPath());
			// "test" is the default instance; logs go under the temporary web root.
			write(new File(webInf, "config.xml"), "<palio><charset name=\"UTF-8\"/><logs dir=\"" + new File(web, "logs")
					+ "\"/><instances dir=\"instances\" default=\"" + INSTANCE + "\"/></palio>");
			// fragments of the test instance (connectors, modules ... that tests need) and whole other instances
			StringBuilder extra = new StringBuilder();
			// Files are sorted by name, so fragments are appended in a fixed order; ${database}
			// becomes this run's database.
			for (File fragment : list("src/test/resources/palio/test/instance")) {
				extra.append(new String(Files.readAllBytes(fragment.toPath()), StandardCharsets.UTF_8).replace("${database}", database));
			}
			for (File other : list("src/test/resources/palio/test/instances")) {
				write(new File(webInf, "instances/" + other.getName()),
						new String(Files.readAllBytes(other.toPath()), StandardCharsets.UTF_8).replace("${database}", database));
			}
			write(new File(webInf, "instances/" + INSTANCE + ".xml"), "<instance type=\"MASTER\">"
					+ "<connector class=\"PostgreSQLConnector\" name=\"palio\" url=\"" + PG + database + "\">"
					+ "<param name=\"user\" value=\"postgres\"/></connector>" + extra + "</instance>");
			// the modules are found by scanning WEB-INF/classes
			Files.createSymbolicLink(new File(webInf, "classes").toPath(),
					new File(html.run.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath());

			// Port 0 takes any free port; the real one is read back from the connector once
			// started.
			Server server = new Server(0);
			WebAppContext context = new WebAppContext(web.getPath(), "/palio");
			// The web application loads classes from the test's class path first, so
			// PalioServer.getInstance here sees the same instances the server runs.
			context.setParentLoaderPriority(true);
			server.setHandler(context);
			server.start();
			port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		Instance instance = null;
		// Up to 1200 × 100 ms = 120 s; stops early when the instance runs or has FAILED.
		for (int i = 0; i < 1200; i++) {
			instance = PalioServer.getInstance(INSTANCE);
			if (instance != null && (instance.isStateMinimumAt(InstanceLifeCycleState.RUNNING)
					|| instance.getState() == InstanceLifeCycleState.FAILED)) {
				break;
			}
			Thread.sleep(100);
		}
		// A FAILED instance, or one that never appeared, ends here with its state (null if
		// missing).
		if (instance == null || !instance.isStateMinimumAt(InstanceLifeCycleState.RUNNING)) {
			throw new IllegalStateException("instance " + INSTANCE + " did not start: " + (instance != null ? instance.getState() : null));
		}
		return instance;
	}

	public static String jdbcUrl() {
		return PG + database;
	}

	/** Runs SQL statements on the instance's database. */
	public static void sql(String... statements) throws Exception {
		for (String statement : statements) {
			execute(jdbcUrl(), statement);
		}
	}

	private static final Set<String> scripts = new HashSet<String>();

	/** Runs a module's shipped script, src/main/sql/&lt;module&gt;.sql, on the instance's database (once per JVM). */
	public static synchronized void script(String module) throws Exception {
		// add gives false for a module already run, so each script runs at most once.
		if (scripts.add(module)) {
			sql(new String(Files.readAllBytes(new File("src/main/sql/" + module + ".sql").toPath()), StandardCharsets.UTF_8));
		}
	}

	/** The first column of the first row of a query on the instance's database. */
	public static Object query(String sql, Object... params) throws Exception {
		try (Connection connection = DriverManager.getConnection(jdbcUrl(), "postgres", "");
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = statement.executeQuery()) {
				// Null when the query gives no row.
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/**
	 * Shared by all addPage calls: the first gives object 1001 and page 1002, the next 1003 and
	 * 1004.
	 */
	private static long nextId = 1000;

	/** Adds an object (P_OBJECTS) and a page (P_PAGES) showing it; returns the page ID. */
	public static synchronized long addPage(String code, int typeId, String body, boolean isProtected) throws Exception {
		long objectId = ++nextId;
		long pageId = ++nextId;
		try (Connection connection = DriverManager.getConnection(jdbcUrl(), "postgres", "")) {
			try (PreparedStatement statement = connection.prepareStatement(
					"insert into P_OBJECTS (ID, CODE, NAME, TAG, TYPE_ID, CREATED, LAST_UPDATED) values (?, ?, ?, ?, ?, now(), now())")) {
				statement.setLong(1, objectId);
				statement.setString(2, code + "_body");
				statement.setString(3, code);
				statement.setString(4, body);
				statement.setInt(5, typeId);
				statement.executeUpdate();
			}
			try (PreparedStatement statement = connection.prepareStatement(
					"insert into P_PAGES (ID, CODE, NAME, P_OBJECT_ID_BODY, IS_PROTECTED, CREATED, LAST_UPDATED) values (?, ?, ?, ?, ?, now(), now())")) {
				statement.setLong(1, pageId);
				statement.setString(2, code);
				statement.setString(3, code);
				statement.setLong(4, objectId);
				statement.setString(5, isProtected ? "Y" : "N");
				statement.executeUpdate();
			}
		}
		// as the designer's cache updater does for a changed object (Groovy sources are written out again)
		start().clear(Instance.OBJECT, java.util.Collections.singletonList(objectId));
		return pageId;
	}

	/** The html.run address of a page with its checksum, as the server's own links carry it. */
	public static String pageUrl(long pageId, String params) throws Exception {
		StringBuilder query = new StringBuilder("html.run?_Instance=" + INSTANCE + "&_PageID=" + pageId
				+ (params != null ? "&" + params : ""));
		// The checksum covers the query after "?".
		Utils.HTTPaddCheckSum(start().getSID(), query, query.indexOf("?") + 1);
		// A URL for HttpURLConnection needs plain "&", not the "&amp;" of an HTML link.
		return query.toString().replace("&amp;", "&");
	}

	/** Adds a page (not protected) and GETs it with the given parameters (or null); returns the status and the body. */
	public static Response getPage(String code, int typeId, String body, String params) throws Exception {
		return get(pageUrl(addPage(code, typeId, body, false), params));
	}

	/** The trimmed output of a new page called with the given parameters (or null), whatever the status. */
	public static String page(String code, int typeId, String body, String params) throws Exception {
		return getPage(code, typeId, body, params).body.trim();
	}

	/** The body of a response, which must have status 200. */
	public static String ok(Response response) {
		org.junit.Assert.assertEquals(response.toString(), 200, response.status);
		return response.body;
	}

	public static void assertContains(String body, String... parts) {
		for (String part : parts) {
			org.junit.Assert.assertTrue(body, body.contains(part));
		}
	}

	/** GET of a path below the context; returns the status and the body. */
	public static Response get(String path) throws IOException {
		return request(path, null);
	}

	/** The address of a path below the context. */
	public static URL url(String path) throws IOException {
		return new URL("http://127.0.0.1:" + port + "/palio/" + path);
	}

	public static Response request(String path, String cookie) throws IOException {
		return post(path, null, null, cookie);
	}

	/** POST of content of the given type (GET if content is null) to a path below the context, with a Cookie header or null. */
	public static Response post(String path, String contentType, byte[] content, String cookie) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url(path).openConnection();
		// Redirects are not followed, so tests see the 3xx status itself.
		connection.setInstanceFollowRedirects(false);
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		if (content != null) {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(content);
			}
		}
		int status = connection.getResponseCode();
		// From status 400 on, the body is in the error stream, which may be null; then the body is
		// empty.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(out);
			in.close();
		}
		// The body is read as UTF-8 whatever the response's charset.
		return new Response(status, out.toString(StandardCharsets.UTF_8.name()), connection);
	}

	public static final class Response {
		public final int status;
		public final String body;
		public final HttpURLConnection connection;

		Response(int status, String body, HttpURLConnection connection) {
			this.status = status;
			this.body = body;
			this.connection = connection;
		}

		@Override
		public String toString() {
			return status + " " + body;
		}
	}

	private static void execute(String url, String sql) throws Exception {
		try (Connection connection = DriverManager.getConnection(url, "postgres", "");
				Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}

	private static File[] list(String dir) {
		File[] files = new File(dir).listFiles((d, name) -> name.endsWith(".xml"));
		// listFiles gives null for a missing directory; that counts as no files.
		if (files == null) {
			return new File[0];
		}
		java.util.Arrays.sort(files);
		return files;
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
