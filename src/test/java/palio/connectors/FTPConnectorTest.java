/*
 * Runs the FTP connector and the $ftp module against a FakeFtpServer on port 38921. The server has
 * a single account and an empty /upload directory. Pages upload and list files, retrieve a missing
 * file and log in with a bad password, and each outcome is read from the page body or the fake
 * file system. A direct connector test with maxBusy 1 checks that a thread blocked in
 * getConnection wakes when the only connection is returned.
 */
package palio.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import palio.PalioException;
import palio.test.ServerTestSupport;
import palio.test.ServerTestSupport.Response;

/** FTPConnector / FTPConnection and the $ftp module against an in-memory FTP server on loopback. */
public class FTPConnectorTest {

	/**
	 * This server is shared by all tests and its files persist between them, so hello.txt stays in
	 * /upload once uploaded.
	 */
	private static FakeFtpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new FakeFtpServer();
		server.setServerControlPort(38921);
		// The "palio"/"secret" account has "/" as its home, so the absolute paths the pages use
		// resolve from the root.
		server.addUserAccount(new UserAccount("palio", "secret", "/"));
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/upload"));
		server.setFileSystem(files);
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void uploadAndList() throws Exception {
		ServerTestSupport.start();
		File local = File.createTempFile("palio-ftp", ".txt");
		local.deleteOnExit();
		Files.write(local.toPath(), "uploaded by $ftp".getBytes(StandardCharsets.UTF_8));
		// The page stores the temp file as /upload/hello.txt and then lists /upload. Because the
		// directory starts empty, the only name printed is hello.txt.
		long page = ServerTestSupport.addPage("ftp_upload", 1, "$ftp.storeFile(\"ftp\", \"/upload/hello.txt\", \"" + local.getPath() + "\")"
				+ "$toString($ftp.listFiles(\"ftp\", \"/upload\"))", false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		assertEquals(response.toString(), "hello.txt", response.body.trim());
		// The uploaded bytes are read back from the fake server's file system, not through the
		// connector.
		try (InputStream in = ((FileEntry) server.getFileSystem().getEntry("/upload/hello.txt")).createInputStream()) {
			assertEquals("uploaded by $ftp", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void retrievingAMissingFileFails() throws Exception {
		ServerTestSupport.start();
		File local = File.createTempFile("palio-ftp", ".txt");
		local.deleteOnExit();
		// /upload/missing.txt never exists, so retriveFile has to fail, and its message shows up
		// in the page body.
		long page = ServerTestSupport.addPage("ftp_missing", 1, "$ftp.retriveFile(\"ftp\", \"/upload/missing.txt\", \"" + local.getPath() + "\")", false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		assertTrue(response.body, response.body.contains("Error while retrieving file"));
	}

	/**
	 * The timeout bounds the whole test if the waiting thread is never woken.
	 */
	@Test(timeout = 60000)
	public void busyWaiterIsWokenWhenAConnectionIsReturned() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("user", "palio");
		properties.setProperty("password", "secret");
		// maxBusy 1 lets only one connection be handed out at a time, so a second getConnection
		// has to wait.
		properties.setProperty("maxBusy", "1");
		FTPConnector ftp = (FTPConnector) Connector.getConnector(null, "ftp_busy1", "ftp://127.0.0.1:38921", properties, 0, false, false, false);
		ftp.setInstance(ServerTestSupport.start());
		// This takes the only slot, so the waiter thread below blocks inside getConnection.
		PooledConnection first = ftp.getConnection();
		Thread waiter = new Thread(() -> {
			try {
				ftp.putConnection(ftp.getConnection());
			} catch (PalioException e) {
				throw new RuntimeException(e);
			}
		});
		waiter.start();
		// The 500 ms pause lets the waiter reach its blocking getConnection before the slot is
		// freed.
		Thread.sleep(500);
		ftp.putConnection(first);
		// If returning the connection does not wake the waiter, it is still alive after 10 s, and
		// the assertion below fails.
		waiter.join(10000);
		assertFalse("second caller still blocked", waiter.isAlive());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		ServerTestSupport.start();
		// The "ftpbad" connector cannot log in, and the module's message appears in the body.
		long page = ServerTestSupport.addPage("ftp_bad", 1, "$ftp.listFiles(\"ftpbad\", \"/upload\")", false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		assertTrue(response.body, response.body.contains("Could not login to server"));
	}
}
