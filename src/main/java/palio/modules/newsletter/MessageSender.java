/*
 * Runs one newsletter message's delivery on its own thread and records progress in the NL_MESSAGES
 * and NL_MESSAGE_LOG tables. run sets the message to status 'A' and builds the recipient list. On
 * a first send, initSubscribers inserts a log row for each active subscriber of the message's
 * active groups. On a resend, initLeftSubscribers resets the rows not yet at 'F'. sendMessage then
 * mails each recipient and sets that recipient's log row, and run finally marks the message 'E' or
 * 'F'. Other threads may call suspendSending and resumeSending, which write 'S' or 'A' and flip a
 * flag the loop checks before each recipient.
 */
package palio.modules.newsletter;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.mail.MessagingException;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.modules.mail.MailMessage;

public class MessageSender implements Runnable {
	private final Instance instance;
	private final Long messageId;

	private final MailMessage messageHtml;
	private final MailMessage messageTxt;
	private final String login;
	private final String password;
	private final SQLConnectable conn;
	/**
	 * Set once in the constructor and reused as CREATED_DATE for every log row that
	 * initSubscribers inserts.
	 */
	private Date createdDate;
	/**
	 * Counts successful sends; run reads it to decide between status 'E' and 'F'.
	 */
	private int sentMessages = 0;
	/**
	 * Holds only the text of the last MessagingException and is logged only when no send
	 * succeeded.
	 */
	private String errorMessage = null;
	/**
	 * Volatile so the sending loop sees a change made by suspendSending or resumeSending without
	 * taking the lock on every check.
	 */
	private volatile boolean threadSuspended = false;
	private final boolean resend;

	/**
	 * Shared with the creator and keyed by message id; run removes this message's entry once
	 * sending ends without a PalioException.
	 */
	private final Map runningThreads;


	public MessageSender(Instance instance, SQLConnectable connector,
			Long messageId, MailMessage messageHtml, MailMessage messageTxt, String login, String password,
			boolean resend, Map runningThreads) {
		this.instance = instance;
		this.conn = connector;
		this.messageId = messageId;
		this.messageHtml = messageHtml;
		this.messageTxt = messageTxt;
		createdDate = new Date();
		this.login = login;
		this.password = password;
		this.resend = resend;
		this.runningThreads = runningThreads;
	}

	public void run() {
		try {
			conn.write("update NL_MESSAGES set STATUS='A' where ID=?", new Object[] {
					messageId
			});
			LinkedList subscribers;
			if (!resend) {
				Logger.getLogger(instance, "newsletter")
						.info("sending message " + messageId + "...");
				subscribers = initSubscribers();
			} else {
				Logger.getLogger(instance, "newsletter")
						.info("resending message " + messageId + "...");
				subscribers = initLeftSubscribers();
			}
			sendMessage(subscribers);
			// Runs before the final status write; if a PalioException is thrown earlier, the entry
			// stays in the map.
			runningThreads.remove(messageId);
			// With 3 recipients and 0 sent the message gets 'E'; with 3 recipients and 1 sent, or
			// with no recipients at all, it gets 'F'.
			if (subscribers.size() > 0 && sentMessages == 0) {
				conn.write(
						"update NL_MESSAGES set STATUS='E' where ID=?",
						new Object[] {
								messageId
						});
				Logger.getLogger(instance, "newsletter")
						.error("message " + messageId + ": " + errorMessage);
			} else {
				conn.write(
						"update NL_MESSAGES set STATUS='F',SENT_DATE=? where ID=?",
						new Object[] {
								new Date(), messageId
						});
				Logger.getLogger(instance, "newsletter").info("message " + messageId + " has been sent");
			}
		} catch (PalioException e) {
			Logger.getLogger(instance, "newsletter")
					.error("Sending message " + messageId + ": " + e.getMessage());
		}
	}

	/**
	 * Rows hold subscriber id at [0], address at [1] and content format at [2]; resend rows also
	 * carry a log id at [3], unused here.
	 */
	private void sendMessage(LinkedList subscribers) throws PalioException {
		for (Iterator i = subscribers.iterator(); i.hasNext();) {
			Object[] subscriber = (Object[]) i.next();
			try {
				// The unlocked check skips synchronizing for each recipient, and the loop rechecks
				// under the monitor that resumeSending notifies.
				if (threadSuspended)
					synchronized (this) {
						while (threadSuspended)
							wait();
					}
			} catch (InterruptedException ie) {}
			try {
				// Only format "H" gets the HTML message; any other value, null included, gets the
				// text one.
				if ("H".equals(subscriber[2])) {
					// Both MailMessage objects are shared, and the recipient is overwritten for
					// each subscriber, so sends happen one at a time.
					messageHtml.setRecipient("TO", (String) subscriber[1]);
					messageHtml.send(login, password);
				} else {
					messageTxt.setRecipient("TO", (String) subscriber[1]);
					messageTxt.send(login, password);
				}
				conn.write(
						"update NL_MESSAGE_LOG set STATUS='F',SENT_DATE=? where SUBSCRIBER_ID=? and MESSAGE_ID=?",
						new Object[] {
								new Date(), subscriber[0], messageId
						});
				sentMessages++;
			} catch (MessagingException e) {
				errorMessage = e.getMessage();
				conn.write(
						"update NL_MESSAGE_LOG set STATUS='E',MESSAGE=? where SUBSCRIBER_ID=? and MESSAGE_ID=?",
						new Object[] {
								errorMessage, subscriber[0], messageId
						});
			}
		}
	}

	/**
	 * The reads and inserts share one transaction, so on a PalioException no log rows are kept and
	 * the exception is rethrown.
	 */
	private LinkedList initSubscribers() throws PalioException {
		LinkedList subscribers = new LinkedList();
		conn.transactionStart();
		try {
			Iterator i = conn.read(
					"select distinct S.ID,S.EMAIL_ADDRESS,S.CONTENT_FORMAT from NL_SUBSCRIBERS S,NL_SUBSCRIBER_GROUPS SG,NL_GROUPS G,NL_MESSAGE_GROUPS MG"
							+ " where S.ID=SG.SUBSCRIBER_ID and SG.GROUP_ID=G.ID and G.ID=MG.GROUP_ID and S.STATUS='A' and G.STATUS='A' and MG.MESSAGE_ID=?",
					new Object[] {
							this.messageId
					}).iterator();
			while (i.hasNext()) {
				Object[] subscriber = (Object[]) i.next();
				// MSSQL generates the log ID itself, others take it from a sequence
				if (conn.getType() == SQLConnectable.MSSQL)
					conn.write(
							"insert into NL_MESSAGE_LOG (SUBSCRIBER_ID,MESSAGE_ID,STATUS,CREATED_DATE)values(?,?,'A',?)",
							new Object[] {
									subscriber[0], messageId, createdDate
							});
				else
					conn.write(
							"insert into NL_MESSAGE_LOG (ID,SUBSCRIBER_ID,MESSAGE_ID,STATUS,CREATED_DATE)values(?,?,?,'A',?)",
							new Object[] {
									conn.getSequence("NL_MESSAGE_LOG_S"), subscriber[0], messageId, createdDate
							});
				subscribers.add(subscriber);
			}
			conn.commit();
		} catch (PalioException ex) {
			conn.rollback();
			throw ex;
		} finally {
			conn.transactionStop();
		}
		return subscribers;
	}

	/**
	 * Selects only log rows whose status is not 'F', so subscribers already sent to are skipped,
	 * and sets each selected row back to 'A'.
	 */
	public LinkedList initLeftSubscribers() throws PalioException {
		LinkedList subscribers = new LinkedList();
		conn.transactionStart();
		try {
			Iterator i = conn.read(
					"select distinct S.ID,S.EMAIL_ADDRESS,S.CONTENT_FORMAT,ML.ID from NL_SUBSCRIBERS S,NL_MESSAGE_LOG ML"
							+ " where S.ID=ML.SUBSCRIBER_ID and ML.STATUS<>'F' and ML.MESSAGE_ID=?",
					new Object[] {
							this.messageId
					}).iterator();
			while (i.hasNext()) {
				Object[] subscriber = (Object[]) i.next();
				conn.write(
						"update NL_MESSAGE_LOG set STATUS = 'A' where ID=?",
						new Object[] {
								subscriber[3]
						});
				subscribers.add(subscriber);
			}
			conn.commit();
		} catch (PalioException ex) {
			conn.rollback();
			throw ex;
		} finally {
			conn.transactionStop();
		}
		return subscribers;
	}


	/**
	 * Synchronized on the same monitor that sendMessage waits on; if the status write throws, the
	 * flag is left unchanged.
	 */
	public synchronized void suspendSending() throws PalioException {
		Logger.getLogger(instance, "newsletter").info("suspending " + messageId);
		conn.write(
				"update NL_MESSAGES set STATUS='S' where ID=?",
				new Object[] {
						messageId
				});
		threadSuspended = true;
	}

	public synchronized void resumeSending() throws PalioException {
		Logger.getLogger(instance, "newsletter").info("resuming " + messageId);
		conn.write(
				"update NL_MESSAGES set STATUS='A' where ID=?",
				new Object[] {
						messageId
				});
		threadSuspended = false;
		// Wakes the sending thread blocked in wait() inside sendMessage.
		notifyAll();
	}
}
