// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;

/** One call over a link, on either side: what is said goes to the peer, what the peer says is queued for listenTo. */
class Conversation implements Call
{
	final int id;
	private final Link link;
	private final User user;
	private String service;
	private final BlockingQueue<Object[]> heard = new LinkedBlockingQueue<Object[]>();

	/** @param service the service called (client side: sent with the first message), null on the server side */
	Conversation(int id, Link link, User user, String service)
	{
		this.id = id;
		this.link = link;
		this.user = user;
		this.service = service;
	}

	public synchronized void say(Object message) throws OmeaIOException
	{
		link.send(id, service != null ? Link.CALL : Link.SAY, service, message);
		service = null;
	}

	/** The peer's next message; the OmeaException the served call ended with, or one when it ended without more. */
	public Object listenTo() throws OmeaException
	{
		Object[] frame;
		try
		{
			frame = heard.take();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new OmeaException("Interrupted while waiting for call " + id, e);
		}
		if (Link.ERROR.equals(frame[1]))
			throw (OmeaException) frame[3];
		if (Link.END.equals(frame[1]))
		{
			heard.add(frame);
			throw new OmeaException("Call " + id + " has ended");
		}
		return frame[3];
	}

	void heard(Object[] frame)
	{
		heard.add(frame);
	}

	public User getAuthorizedUser()
	{
		return user;
	}
}
