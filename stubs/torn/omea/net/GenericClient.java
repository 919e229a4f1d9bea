// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;

/**
 * A client of a server's services. It connects on first use, lets the delegate say the credentials, and then
 * opens calls to named services; messages the server pushes wait in a queue per service.
 */
public abstract class GenericClient
{
	public interface Delegate
	{
		void subscriptionStarted();

		void subscriptionFailed(OmeaException e);

		/** Sends the credentials through call.say(...). */
		void authorization(Call call) throws OmeaException;
	}

	private final Delegate delegate;
	private final AtomicInteger lastCall = new AtomicInteger();
	private final Map<Integer, Conversation> calls = new ConcurrentHashMap<Integer, Conversation>();
	private final Map<String, BlockingQueue<Object>> messages = new ConcurrentHashMap<String, BlockingQueue<Object>>();
	private Link link;
	private User user;

	protected GenericClient(Delegate delegate)
	{
		this.delegate = delegate;
	}

	/** Opens the socket to the server. */
	protected abstract Socket connect() throws IOException;

	/** Starts a call of the service: its first said message is the request. */
	public Call openCall(String service) throws OmeaException
	{
		Link link = link();
		Conversation call = new Conversation(lastCall.incrementAndGet(), link, user, service);
		calls.put(call.id, call);
		return call;
	}

	/** Asks for the messages the service dispatches to its subscribers; the delegate hears whether it started. */
	public void subscribe(String service) throws OmeaException
	{
		link().send(0, Link.SUBSCRIBE, service, null);
	}

	/** The next message the server pushed for the service, or null when none came within the timeout. */
	public Object nextMessage(String service, long timeoutMillis) throws InterruptedException
	{
		return queue(service).poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	private BlockingQueue<Object> queue(String service)
	{
		BlockingQueue<Object> queue = messages.get(service);
		if (queue == null)
		{
			messages.putIfAbsent(service, new LinkedBlockingQueue<Object>());
			queue = messages.get(service);
		}
		return queue;
	}

	private synchronized Link link() throws OmeaException
	{
		if (link != null)
			return link;
		final Link opened;
		try
		{
			opened = new Link(connect());
		}
		catch (IOException e)
		{
			throw new OmeaIOException("Cannot connect: " + e.getMessage(), e);
		}
		try
		{
			final boolean[] said = new boolean[1];
			delegate.authorization(new Call()
			{
				public void say(Object message) throws OmeaIOException
				{
					opened.send(0, Link.AUTH, null, message);
					said[0] = true;
				}

				public Object listenTo() throws OmeaException
				{
					throw new OmeaException("The server says nothing during authorization");
				}

				public User getAuthorizedUser()
				{
					return null;
				}
			});
			if (!said[0])
				opened.send(0, Link.AUTH, null, null);
			Object[] answer;
			do
				answer = opened.receive();
			while (!Link.USER.equals(answer[1]) && !Link.ERROR.equals(answer[1]));
			if (Link.ERROR.equals(answer[1]))
				throw (OmeaException) answer[3];
			user = (User) answer[3];
		}
		catch (IOException e)
		{
			opened.close();
			throw new OmeaIOException("Authorization failed: " + e.getMessage(), e);
		}
		catch (OmeaException e)
		{
			opened.close();
			throw e;
		}
		link = opened;
		Thread reader = new Thread("omea client reader")
		{
			@Override
			public void run()
			{
				read(opened);
			}
		};
		reader.setDaemon(true);
		reader.start();
		return link;
	}

	private void read(Link from)
	{
		try
		{
			while (true)
			{
				Object[] frame = from.receive();
				int id = (Integer) frame[0];
				if (id != 0)
				{
					Conversation call = calls.get(id);
					if (call != null)
						call.heard(frame);
					if (Link.END.equals(frame[1]) || Link.ERROR.equals(frame[1]))
						calls.remove(id);
				}
				else if (Link.PUSH.equals(frame[1]))
					queue((String) frame[2]).add(frame[3]);
				else if (Link.SUBSCRIBED.equals(frame[1]))
					delegate.subscriptionStarted();
				else if (Link.ERROR.equals(frame[1]))
					delegate.subscriptionFailed((OmeaException) frame[3]);
			}
		}
		catch (IOException e)
		{
			// the server closed the session: the pending calls end, the next call connects again
		}
		synchronized (this)
		{
			if (link == from)
				link = null;
		}
		from.close();
		for (Conversation call : calls.values())
			call.heard(new Object[] { call.id, Link.END, null, null });
		calls.clear();
	}
}
