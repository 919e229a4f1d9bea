/*
 * Runs the "tcp" connector from Groovy pages against a peer thread on loopback port 38931. The
 * peer answers "pong:" plus whatever one read returned, then closes the socket. One test checks
 * the answer and the error of a connector whose port gets no answer. The other checks that two
 * reads in a row return within the timeout.
 */
package palio.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.test.ServerTestSupport;
import palio.test.ServerTestSupport.Response;

/** TCPConnector ("tcp" in connectors.xml) against a peer on loopback that answers "pong:" + request and closes. */
public class TCPConnectorTest {

	/**
	 * The peer socket is shared by the accept loop and stopPeer; closing it is what ends the loop.
	 */
	private static ServerSocket peer;

	@BeforeClass
	public static void startPeer() throws Exception {
		// The socket is bound to the loopback address on port 38931 with a backlog of 5.
		peer = new ServerSocket(38931, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (!peer.isClosed()) {
				// Connections are served one at a time. try-with-resources closes each socket
				// after the reply, so the connector sees the end of the stream.
				try (Socket socket = peer.accept()) {
					InputStream in = socket.getInputStream();
					byte[] buffer = new byte[256];
					// A single read of up to 256 bytes is taken as the whole request. If it
					// returns -1, building the String throws, and the catch below swallows it.
					int count = in.read(buffer);
					socket.getOutputStream().write(("pong:" + new String(buffer, 0, count, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					// closed
				}
			}
		});
		// As a daemon, the thread does not keep the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
	}

	@AfterClass
	public static void stopPeer() throws Exception {
		// Closing the socket makes the blocked accept() throw, after which isClosed() ends the
		// loop.
		peer.close();
	}

	@Test(timeout = 60000)
	public void secondReadDoesNotHang() throws Exception {
		ServerTestSupport.start();
		long page = ServerTestSupport.addPage("tcp_read_twice", 101,
				"def c = palio.Groovy.instance().getConnector('tcp'); for (s in ['a', 'b']) { try { c.read(s) } catch (e) { } }; print 'done'", false);
		assertEquals("done", ServerTestSupport.get(ServerTestSupport.pageUrl(page, null)).body.trim());
	}

	@Test
	public void readAndRefusedConnection() throws Exception {
		ServerTestSupport.start();
		long page = ServerTestSupport.addPage("tcp_read", 101, "print palio.Groovy.instance().getConnector('tcp').read('ping')", false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		assertEquals(response.toString(), "pong:ping", response.body.trim());
		page = ServerTestSupport.addPage("tcp_refused", 101, "print palio.Groovy.instance().getConnector('tcpbad').read('ping')", false);
		response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		assertTrue(response.body, response.body.contains("Connector tcpbad") && response.body.contains("127.0.0.1:38939"));
	}
}
