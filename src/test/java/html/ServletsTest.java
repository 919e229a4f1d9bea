/*
 * Starts the shared server and drives each servlet other than html.run over HTTP: info pages and
 * their cache and connector actions, media by ID or by code path, static files, bundled resources,
 * the image buffer, the designer redirect and the rewrite rules. Media rows are inserted directly
 * over JDBC. Addresses are signed with the instance SID through Utils.HTTPaddCheckSum. Conditional
 * and compression requests reuse the ETag from a first response and set their headers through
 * open.
 */
package html;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.Instance;
import palio.PalioServer;
import palio.Utils;
import palio.config.PalioConfig;
import palio.pelements.buffered.PBufferedImage;
import palio.pelements.buffered.PBufferedSVG;
import palio.test.ServerTestSupport;
import palio.test.ServerTestSupport.Response;

/** The servlets besides html.run, through web.xml on the running server: info, media, files, resources, buffer, designer, rewriting. */
public class ServletsTest {

	/**
	 * Instance returned by start; gives the SID for signing, cache sizes, connectors and the
	 * buffer.
	 */
	private static Instance instance;

	/**
	 * Root URL of the server; open resolves relative paths against it.
	 */
	private static URL base;

	@BeforeClass
	public static void start() throws Exception {
		instance = ServerTestSupport.start();
		base = ServerTestSupport.url("");
	}

	@Test
	public void info() throws Exception {
		Response server = ServerTestSupport.get("html.info");
		assertEquals(200, server.status);
		// The server page carries a version line and a link to each instance's own info page.
		assertTrue(server.body, server.body.contains("<b>evvoTix 7.4<br/>evvoTix 7.4.0</b> (1.0-SNAPSHOT)"));
		assertTrue(server.body, server.body.contains("<a href=\"html.info?_Instance=test\">test</a>"));
		Response test = ServerTestSupport.get("html.info?_Instance=test");
		assertTrue(test.body, test.body.contains("Connectors info") && test.body.contains("&amp;_Module=text\">text</a>"));
		Response text = ServerTestSupport.get("html.info?_Instance=test&_Module=text");
		assertTrue(text.body, text.body.contains("Methods in module <u>text</u>") && text.body.contains("<b>toHTML</b>"));
		assertTrue(ServerTestSupport.get("html.info?_thread=_").body.contains("Threads List"));
		// the cache clearing it offers
		long page = ServerTestSupport.addPage("servlets_cached", 201, "cached", false);
		assertEquals(200, ServerTestSupport.get(ServerTestSupport.pageUrl(page, null)).status);
		assertTrue(instance.getCacheSize(Instance.PAGE) > 0);
		ServerTestSupport.get("html.info?_Instance=test&clearPages=ALL");
		assertEquals(0, instance.getCacheSize(Instance.PAGE));
		// and the connector closing: the free connections of the pool are closed
		assertTrue(!instance.getConnector("palio").info().contains("free: <b>0</b>"));
		Response closed = ServerTestSupport.get("html.info?_Instance=test&_connector=palio");
		assertTrue(closed.body, closed.body.contains("<td>&nbsp;palio&nbsp;</td><td>&nbsp;PostgreSQLConnector&nbsp;</td><td>&nbsp;dedicated: <b>0</b>, busy: <b>0</b>, free: <b>0</b>"));
	}

	@Test
	public void media() throws Exception {
		// IDs come from the database sequences, so rows inserted by different tests do not
		// collide.
		long mime = nextval("P_MIME_TYPES_S");
		ServerTestSupport.sql("insert into P_MIME_TYPES (ID, NAME, VALUE) values (" + mime + ", 'text', 'text/plain')");
		// insertMedia derives the file name note.txt from the code, which the Content-disposition
		// header must show.
		long id = insertMedia(mime, "servlets.note.txt", "a media row", "N");
		Response palio = ServerTestSupport.get(signed("html.media", "_Instance=test&_Option=Palio&_ID=" + id));
		assertEquals(palio.toString(), 200, palio.status);
		assertEquals("a media row", palio.body);
		assertEquals("inline; filename=note.txt", palio.connection.getHeaderField("Content-disposition"));
		assertTrue(palio.connection.getContentType().startsWith("text/plain"));
		// A wrong checksum gives 400 even for an existing row. A correctly signed but unknown ID
		// gives 404.
		assertEquals(400, ServerTestSupport.get("html.media?_Instance=test&_Option=Palio&_ID=" + id + "&_CheckSum=1").status);
		Response missing = ServerTestSupport.get(signed("html.media", "_Instance=test&_Option=Palio&_ID=987654"));
		assertEquals(missing.toString(), 404, missing.status);

		// A 40x20 PNG encoded in memory.
		byte[] png = png(40, 20);
		// The insert below goes into N_IMAGES after this script runs. Row 7 is what the
		// NewserImage, Other and Thumbnail options all fetch.
		ServerTestSupport.script("newser");
		try (Connection connection = DriverManager.getConnection(ServerTestSupport.jdbcUrl(), "postgres", "");
				PreparedStatement statement = connection.prepareStatement("insert into N_IMAGES values (7, 'pic.png', 'image/png', now(), ?, ?)")) {
			statement.setLong(1, png.length);
			statement.setBytes(2, png);
			statement.executeUpdate();
		}
		Response newser = ServerTestSupport.get(signed("html.media", "_Instance=test&_Option=NewserImage&_ID=7"));
		assertEquals(newser.toString(), 200, newser.status);
		assertEquals("image/png", newser.connection.getContentType().split(";")[0]);
		// Other and Thumbnail take the table and column names from the query, pointing both at the
		// same N_IMAGES row.
		String table = "&_tableName=N_IMAGES&_colID=ID&_colFileName=SOURCE&_colMimeType=MIME_TYPE&_colLastUpdated=LAST_UPDATED&_colContent=CONTENT";
		HttpURLConnection other = open(signed("html.media", "_Instance=test&_Option=Other&_Connector=palio&_ID=7" + table));
		// Other returns the stored bytes unchanged, so they equal the original PNG byte for byte.
		assertArrayEquals(png, read(other.getInputStream()));
		HttpURLConnection thumbnail = open(signed("html.media", "_Instance=test&_Option=Thumbnail&_Connector=palio&_ID=7" + table
				+ "&_width=10&_height=10&_quality=80&_interpolationType=1"));
		assertEquals("image/jpeg", thumbnail.getContentType().split(";")[0]);
		// A thumbnail of the 40x20 image, requested at width 10, comes back as a JPEG 10 pixels
		// wide.
		assertEquals(10, ImageIO.read(thumbnail.getInputStream()).getWidth());
		// Row 8 was never inserted, so the request gets 404.
		assertEquals(404, ServerTestSupport.get(signed("html.media", "_Instance=test&_Option=Other&_Connector=palio&_ID=8" + table)).status);
	}

	@Test
	public void mediaByCodePath() throws Exception {
		long mime = nextval("P_MIME_TYPES_S");
		ServerTestSupport.sql("insert into P_MIME_TYPES (ID, NAME, VALUE) values (" + mime + ", 'css', 'text/css')");
		insertMedia(mime, "servlets.style.css", "body { color: red }", "N");
		// The code servlets.style.css is served at media/test/servlets/style.css: the instance
		// name comes first, then the code's dots become path separators.
		StringBuilder path = new StringBuilder("media/test/servlets/style.css");
		Utils.HTTPaddCheckSum(instance.getSID(), path, "media".length());
		// The checksum is appended with &amp; separators, which must become plain & to form a
		// usable URL.
		HttpURLConnection css = open(path.toString().replace("&amp;", "&"), "Accept-Encoding", "gzip");
		assertEquals(200, css.getResponseCode());
		assertEquals("gzip", css.getHeaderField("Content-Encoding"));
		assertEquals("body { color: red }", new String(read(new GZIPInputStream(css.getInputStream())), StandardCharsets.UTF_8));
		String etag = css.getHeaderField("ETag");
		// The ETag from the first response, wrapped in quotes, still matches, so the server
		// answers 304 Not Modified.
		assertEquals(304, open(path.toString(), "If-None-Match", "\"" + etag + "\"").getResponseCode());
		// A code with no media row gives 404.
		assertEquals(404, ServerTestSupport.get("media/test/servlets/missing.css").status);
	}

	@Test
	public void staticFile() throws Exception {
		// Files under the base directory's static folder are served at the same relative path.
		File file = new File(PalioConfig.getBaseDir(), "static/servlets/hello.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "hello file".getBytes(StandardCharsets.UTF_8));
		Response hello = ServerTestSupport.get("static/servlets/hello.txt");
		assertEquals(200, hello.status);
		assertEquals("hello file", hello.body);
		assertEquals("inline;filename=\"hello.txt\"", hello.connection.getHeaderField("Content-Disposition"));
		String etag = hello.connection.getHeaderField("ETag");
		// A weak W/ tag still matches, since If-None-Match uses weak comparison.
		assertEquals(304, open("static/servlets/hello.txt", "If-None-Match", "W/\"" + etag + "\"").getResponseCode());
		// gzip is listed after deflate and with q=0.5, but it is still accepted; the body decodes
		// through GZIPInputStream.
		HttpURLConnection gzip = open("static/servlets/hello.txt", "Accept-Encoding", "deflate, gzip;q=0.5");
		assertEquals("hello file", new String(read(new GZIPInputStream(gzip.getInputStream())), StandardCharsets.UTF_8));
		assertEquals(404, ServerTestSupport.get("static/servlets/missing.txt").status);
	}

	@Test
	public void resource() throws Exception {
		// Bundled resources are found by _fileName, and _mimeType sets the content type.
		Response calendar = ServerTestSupport.get("html.resource?_Instance=test&_fileName=js/calendar2/calendar.js&_mimeType=text/javascript");
		assertEquals(200, calendar.status);
		assertTrue(calendar.body.contains("function showCalendar("));
		assertEquals("inline; filename=calendar.js", calendar.connection.getHeaderField("Content-disposition"));
		HttpURLConnection gif = open("html.resource?_Instance=test&_fileName=smedia/tree-beam.gif&_mimeType=image/gif");
		assertNotNull(ImageIO.read(gif.getInputStream()));
		// A missing file and an unknown instance both give 404.
		assertEquals(404, ServerTestSupport.get("html.resource?_Instance=test&_fileName=css/missing.css").status);
		assertEquals(404, ServerTestSupport.get("html.resource?_Instance=nosuch&_fileName=css/sortTable.css").status);
	}

	@Test
	public void imageBuffer() throws Exception {
		// put returns the row ID that html.imgbuff takes as _RowID.
		String svg = instance.getPBuffer().put(new PBufferedSVG("chart", "<svg xmlns=\"http://www.w3.org/2000/svg\"/>"));
		Response response = ServerTestSupport.get("html.imgbuff?_Instance=test&_RowID=" + svg);
		assertEquals(200, response.status);
		assertEquals("<svg xmlns=\"http://www.w3.org/2000/svg\"/>", response.body);
		assertEquals("inline; filename=chart.svg", response.connection.getHeaderField("Content-disposition"));
		// a buffered resource is served once
		assertEquals(404, ServerTestSupport.get("html.imgbuff?_Instance=test&_RowID=" + svg).status);
		String png = instance.getPBuffer().put(new PBufferedImage(PBufferedImage.PNG, "bar", new BufferedImage(30, 5, BufferedImage.TYPE_INT_RGB)));
		HttpURLConnection image = open("html.imgbuff?_Instance=test&_RowID=" + png);
		// A PBufferedImage.PNG entry is served as image/png, keeping its 30-pixel width.
		assertEquals("image/png", image.getContentType());
		assertEquals(30, ImageIO.read(image.getInputStream()).getWidth());
	}

	@Test
	public void designerLink() throws Exception {
		// With no designer listener running, the servlet answers 200 with an explanatory message.
		Response none = ServerTestSupport.get("designer.run?_Instance=test");
		assertEquals(200, none.status);
		assertEquals("Sorry. This evvoTix has no jDESIGNER service configured!", none.body);
		// a designer service of the server, as config.xml's <designer> starts it
		int port;
		// Binding port 0 and closing the socket yields a port that was free a moment ago.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Properties params = new Properties();
		params.setProperty("class", "palio.listeners.DesignerService");
		params.setProperty("port", String.valueOf(port));
		params.setProperty("version", "stable");
		// shutdownGlobalListeners in the finally block stops the listener even if an assertion
		// fails, so later tests see no designer service.
		PalioServer.startGlobalListener("servlets-designer", params);
		try {
			Response redirect = ServerTestSupport.get("designer.run?_Instance=test&user=admin");
			assertEquals(302, redirect.status);
			// The Location carries the server version, the listener's version parameter as use,
			// and a target of user@host:port/instance.
			assertEquals("http://designer-host.example/palio/html.run?_Instance=designer-host.example&_PageID=8&server_version=7.4.0"
					+ "&use=stable&target=admin@127.0.0.1:" + port + "/test", redirect.connection.getHeaderField("Location"));
		} finally {
			PalioServer.shutdownGlobalListeners();
		}
	}

	@Test
	public void rewriteRulesOfInstance() throws Exception {
		// servlets-threads is forwarded inside the server, so the status is 200 and the body is
		// the threads list.
		Response forward = ServerTestSupport.get("servlets-threads");
		assertEquals(200, forward.status);
		assertTrue(forward.body, forward.body.contains("Threads List"));
		for (String path : new String[] { "servlets-old", "servlets-global" }) { // the instance's rule, then urlrewrite.xml's (with Tuckey's DOCTYPE)
			Response redirect = ServerTestSupport.get(path);
			assertEquals(302, redirect.status);
			// Both rules redirect to the same info servlet.
			assertTrue(redirect.connection.getHeaderField("Location").endsWith("/palio/html.info"));
		}
	}

	/**
	 * The code is stored as both CODE and NAME. FILE_NAME is everything after the first dot, so
	 * "servlets.note.txt" becomes "note.txt". DOC_SIZE is the UTF-8 byte count.
	 */
	private static long insertMedia(long mime, String code, String content, String noChecksum) throws Exception {
		long id = nextval("P_MEDIA_S");
		try (Connection connection = DriverManager.getConnection(ServerTestSupport.jdbcUrl(), "postgres", "");
				PreparedStatement statement = connection.prepareStatement("insert into P_MEDIA (ID, CODE, NAME, FILE_NAME, P_MIME_TYPE_ID,"
						+ " LAST_UPDATED, DOC_SIZE, CONTENT, NO_CHECKSUM) values (?, ?, ?, ?, ?, now(), ?, ?, ?)")) {
			byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
			statement.setLong(1, id);
			statement.setString(2, code);
			statement.setString(3, code);
			statement.setString(4, code.substring(code.indexOf('.') + 1));
			statement.setLong(5, mime);
			statement.setLong(6, bytes.length);
			statement.setBytes(7, bytes);
			statement.setString(8, noChecksum);
			statement.executeUpdate();
		}
		return id;
	}

	private static long nextval(String sequence) throws Exception {
		// longValue accepts whatever Number type the driver returns for nextval.
		return ((Number) ServerTestSupport.query("select nextval('" + sequence + "')")).longValue();
	}

	/** A servlet address with the checksum the server's own links carry. */
	private static String signed(String servlet, String query) {
		StringBuilder address = new StringBuilder(servlet + "?" + query);
		// servlet.length() + 1 is the index just after the '?', where the query begins.
		Utils.HTTPaddCheckSum(instance.getSID(), address, servlet.length() + 1);
		return address.toString().replace("&amp;", "&");
	}

	private static HttpURLConnection open(String path, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base, path).openConnection();
		// headers holds name/value pairs; an odd count would throw ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		return connection;
	}

	private static byte[] read(InputStream in) throws IOException {
		// try-with-resources closes the stream after readAllBytes, including the GZIPInputStream
		// wrappers.
		try (InputStream input = in) {
			return input.readAllBytes();
		}
	}

	private static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A newly created RGB image is all black; only its width and height matter to the tests.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
