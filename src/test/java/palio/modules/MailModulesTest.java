/*
 * Runs pages that send and read mail through the mail and newsletter modules, with GreenMail
 * standing in for the mail server. Each test works on the shared mailboxes, which are purged
 * beforehand, so the first received message is always the one this test sent. Sends are checked by
 * waiting for GreenMail to receive a set number of messages. Reads use POP3 and IMAP with the
 * logins created at startup. The last test waits for the "mailbad" instance to start and checks
 * that its mail module never loaded.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.Logger;
import palio.PalioException;
import palio.PalioServer;
import palio.test.ServerTestSupport;

/**
 * Mail and Newsletter from pages, against a GreenMail server on 127.0.0.1 (see test/instance/mail.xml) on the standard
 * SMTP, POP3 and IMAP ports: the module's login sender and mailbox readers take no port.
 */
public class MailModulesTest {

	/**
	 * A single GreenMail server is shared by every test and stopped after the last one.
	 */
	private static GreenMail server;

	@BeforeClass
	public static void start() throws Exception {
		server = new GreenMail(new ServerSetup[] {new ServerSetup(25, "127.0.0.1", "smtp"), new ServerSetup(110, "127.0.0.1", "pop3"), new ServerSetup(143, "127.0.0.1", "imap")});
		server.start();
		// Each account has an address, a login and a password. Pages log in with the login
		// ('anna', 'shop'), not the address.
		server.setUser("anna@palio.test", "anna", "anna-pw");
		server.setUser("shop@palio.test", "shop", "shop-pw");
		// The Palio server starts after GreenMail is already listening.
		ServerTestSupport.start();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Before
	public void emptyMailboxes() throws Exception {
		// Clears messages left by earlier tests, so the waits and the [0] lookups only see this
		// test's mail.
		server.purgeEmailFromAllMailboxes();
	}

	/**
	 * The page that sends Anna the invoice, and Bob a receipt through the login sender (MailAuthenticator), whose
	 * attachment source leaves out the last two bytes.
	 */
	private static void sendInvoice() throws Exception {
		// send() prints nothing and sendMessage prints its result 0, so "sent;0" shows that both
		// sends ran. The receipt source "paid\r\n" should arrive as "paid".
		assertEquals("sent;0", ServerTestSupport.page("mail_send", 1, "$mail.createMessage()$mail.setFrom(\"shop@palio.test\")"
				+ "$mail.addRecipient(\"To\", \"anna@palio.test\")$mail.setSubject(\"Invoice 42\")"
				+ "$mail.setMessageContent(\"Your invoice is attached.\", \"plain\")"
				+ "$mail.addAttachment($toBytes(\"total: 42 PLN\"), \"invoice.txt\", \"text/plain\")$mail.send()sent;"
				+ "$mail.sendMessage(\"shop\", \"shop-pw\", \"Shop <shop@palio.test>\", \"bob@palio.test\", \"Receipt\", \"Paid.\","
				+ " \"receipt.txt\", $toBytes(\"paid\\r\\n\"), \"text/plain\")", null));
		// Waits up to 5 s for both messages, the invoice and the receipt.
		assertTrue(server.waitForIncomingEmail(5000, 2));
	}

	@Test
	public void pageSendsMessageWithAttachment() throws Exception {
		sendInvoice();
		MimeMessage message = server.getReceivedMessagesForDomain("anna@palio.test")[0];
		assertEquals("Invoice 42", message.getSubject());
		// Body part 0 is the text and part 1 is the attachment.
		Multipart parts = (Multipart) message.getContent();
		assertEquals("Your invoice is attached.", parts.getBodyPart(0).getContent());
		Part attachment = parts.getBodyPart(1);
		assertEquals("invoice.txt", attachment.getFileName());
		assertEquals("total: 42 PLN", new String(attachment.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		parts = (Multipart) server.getReceivedMessagesForDomain("bob@palio.test")[0].getContent();
		assertEquals("receipt.txt", parts.getBodyPart(1).getFileName());
		// The trailing "\r\n" is gone, as the source leaves out its last two bytes.
		assertEquals("paid", parts.getBodyPart(1).getContent());
	}

	@Test
	public void pageReadsMailboxOverPop3AndImap() throws Exception {
		// The row is read over POP3 with the last argument false. Afterwards IMAP still counts 1
		// message, so the message stays in the mailbox.
		sendInvoice();
		// a row: [0] from ... [5] subject, [8] text, [9] parts, each an attachment {bytes, file name, size, MIME type} or null
		assertEquals("Invoice 42|Your invoice is attached.|invoice.txt=total: 42 PLN;imap=1", ServerTestSupport.page("mail_read", 101,
				"def mail = palio.Groovy.module('mail'), m = mail.receiveAllMessages('anna', 'anna-pw', '127.0.0.1', 'pop3', false)[0]\n"
				+ "print m[5] + '|' + m[8] + '|' + m[9][1][1] + '=' + new String(m[9][1][0], 'UTF-8')"
				+ " + ';imap=' + mail.getMessageCount('anna', 'anna-pw', '127.0.0.1', 'imap')", null));
		// headers only; a refused login is an error, not an empty inbox
		assertEquals("Invoice 42;count refused;headers refused", ServerTestSupport.page("mail_headers", 101,
				"def mail = palio.Groovy.module('mail')\nprint mail.receiveMsgsHeaders('anna', 'anna-pw', '127.0.0.1', 'imap', null, null)[0][5]\n"
				+ "try { mail.getMessageCount('anna', 'bad', '127.0.0.1', 'imap') } catch (e) { print ';count refused' }\n"
				+ "try { mail.receiveMsgsHeaders('anna', 'bad', '127.0.0.1', 'pop3', null, null) } catch (e) { print ';headers refused' }", null));
	}

	@Test
	public void recipientWithDisplayNameIsAccepted() throws Exception {
		assertEquals("0", ServerTestSupport.page("mail_named", 1, "$mail.sendMessage(\"shop@palio.test\", \"Anna <anna@palio.test>\", \"Hi\", \"Text\")", null));
		assertTrue(server.waitForIncomingEmail(5000, 1));
	}

	@Test
	public void newsletterReachesTwoSubscribers() throws Exception {
		// Each newsletter result is stored in an @ variable and not printed, so the only output is
		// the literal "sending". sendMessage logs in to SMTP as 'shop'.
		assertEquals("sending", ServerTestSupport.page("newsletter_send", 1, "$=(@g, $newsletter.createGroup(\"news\"))"
				+ "$=(@a, $newsletter.createSubscriber(\"anna@palio.test\", \"Anna\", \"\", \"\", \"\", \"ka\"))"
				+ "$=(@b, $newsletter.createSubscriber(\"bob@palio.test\", \"Bob\", \"\", \"\", \"\", \"kb\"))"
				+ "$newsletter.activateSubscriber($@a)$newsletter.subscribeGroup($@a, $@g)"
				+ "$newsletter.activateSubscriber($@b)$newsletter.subscribeGroup($@b, $@g)"
				+ "$=(@n, $newsletter.createMessage(\"news@palio.test\", \"News 1\", \"Hello subscribers\", [$@g]))"
				+ "$newsletter.sendMessage($@n, \"shop\", \"shop-pw\")sending", null));
		// Delivery runs in the background, so the test waits up to 10 s for both messages.
		assertTrue(server.waitForIncomingEmail(10000, 2));
		// A sorted set makes the check independent of delivery order.
		TreeSet<String> to = new TreeSet<>();
		for (MimeMessage message : server.getReceivedMessages()) {
			assertEquals("News 1", message.getSubject());
			assertEquals("Hello subscribers", message.getContent().toString().trim());
			to.add(message.getAllRecipients()[0].toString());
		}
		assertEquals("[anna@palio.test, bob@palio.test]", to.toString());
		// The message status changes to 'F' after delivery. It is polled 100 times at 100 ms, up
		// to 10 s, and checked once more below.
		for (int i = 0; i < 100 && !"F".equals(ServerTestSupport.query("select STATUS from NL_MESSAGES where TITLE = 'News 1'")); i++) {
			Thread.sleep(100);
		}
		assertEquals("F", ServerTestSupport.query("select STATUS from NL_MESSAGES where TITLE = 'News 1'"));
	}

	@Test
	public void missingSmtpHostGivesModuleError() throws Exception {
		Instance instance = null;
		// Polls up to 600 × 100 ms = 60 s. getInstance is called again on each pass because the
		// instance may not exist yet.
		for (int i = 0; i < 600 && (instance == null || !instance.isStateMinimumAt(InstanceLifeCycleState.RUNNING)); i++) {
			instance = PalioServer.getInstance("mailbad");
			Thread.sleep(100);
		}
		assertTrue(instance.isStateMinimumAt(InstanceLifeCycleState.RUNNING));
		try {
			// getModule must throw because the mail module never loaded on this instance.
			instance.getModule("mail");
			fail();
		} catch (PalioException e) {
			// The message is compared exactly, including its double space.
			assertEquals("Nie znaleziono modułu  mail", e.getMessage());
		}
		StringBuilder log = new StringBuilder();
		// Joins every file in the instance's log directory, since the error may be in any of them.
		for (File file : new File(Logger.getLogsDirectory(), "mailbad").listFiles()) {
			log.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
		// The log must name the palio.modules.Mail class together with a NullPointerException.
		assertTrue(log.toString(), log.toString().contains("palio.modules.Mail: ") && log.toString().contains("NullPointerException"));
	}
}
