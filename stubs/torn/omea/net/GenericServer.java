// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;

/**
 * A server of named services. Each client connection is a session: the delegate authorizes its user, then every
 * call names a service and runs on its own thread in the agent of that service (ServerUtils.getUser() is the user).
 */
public abstract class GenericServer implements Server
{
	private static final Logger LOG = Logger.getLogger("torn.omea.net");

	/** Authorizes the client of a new call; null means an anonymous user. */
	public interface Delegate
	{
		User performAuthorization(Call call) throws OmeaException;
	}

	private final Map<String, ServiceAgent> services = new ConcurrentHashMap<String, ServiceAgent>();
	private final Set<Session> sessions = new CopyOnWriteArraySet<Session>();
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private final AtomicInteger callCount = new AtomicInteger();
	private final Delegate delegate;

	protected GenericServer(Delegate delegate)
	{
		this.delegate = delegate;
	}

	public void setServiceProvider(String service, ServiceAgent agent)
	{
		services.put(service, agent);
	}

	public ServiceAgent getServiceProvider(String service)
	{
		return services.get(service);
	}

	/** The maker's built-in utility services are not known; no caller of this project needs one, so none is added. */
	public void enableStandardUtilities()
	{
	}

	/** Number of calls served. */
	public int getCallCount()
	{
		return callCount.get();
	}

	/** Ends every session. */
	public void shutdown()
	{
		for (Session session : sessions)
			session.link.close();
		threads.shutdown();
	}

	/** Serves a client connection on a new thread: authorization, then its calls until it closes. */
	protected void serve(final Socket socket)
	{
		threads.execute(new Runnable()
		{
			public void run()
			{
				Link link = null;
				try
				{
					link = new Link(socket);
					new Session(link).run();
				}
				catch (IOException | OmeaIOException e)
				{
					LOG.log(Level.FINE, "Session ended", e);
				}
				finally
				{
					if (link != null)
						link.close();
				}
			}
		});
	}

	public void sendToUser(String service, User user, Object message) throws OmeaException
	{
		boolean sent = false;
		for (Session session : sessions)
			if (user != null && user.equals(session.user))
			{
				session.link.send(0, Link.PUSH, service, message);
				sent = true;
			}
		if (!sent)
			throw new OmeaException("User " + user + " is not connected");
	}

	public void dispatchMessage(String service, Object message, CallCases cases)
	{
		for (Session session : sessions)
			if (session.subscriptions.contains(service))
				try
				{
					session.link.send(0, Link.PUSH, service, message);
				}
				catch (OmeaIOException e)
				{
					LOG.log(Level.FINE, "Cannot push to " + session.user, e);
				}
	}

	private final class Session
	{
		final Link link;
		final Set<String> subscriptions = new CopyOnWriteArraySet<String>();
		final Map<Integer, Conversation> calls = new ConcurrentHashMap<Integer, Conversation>();
		User user;

		Session(Link link)
		{
			this.link = link;
		}

		void run() throws IOException, OmeaIOException
		{
			if (!authorize())
				return;
			sessions.add(this);
			try
			{
				while (true)
				{
					Object[] frame = link.receive();
					int id = (Integer) frame[0];
					if (Link.CALL.equals(frame[1]))
						call(id, (String) frame[2], frame[3]);
					else if (Link.SUBSCRIBE.equals(frame[1]))
						subscribe((String) frame[2]);
					else if (calls.containsKey(id))
						calls.get(id).heard(frame);
				}
			}
			finally
			{
				sessions.remove(this);
				for (Conversation call : calls.values())
					call.heard(new Object[] { call.id, Link.END, null, null });
				for (String service : subscriptions)
					services.get(service).removeNotificationListener(user);
			}
		}

		private boolean authorize() throws IOException, OmeaIOException
		{
			final Object[] first = link.receive();
			Call call = new Call()
			{
				public void say(Object message) throws OmeaIOException
				{
					link.send(0, Link.SAY, null, message);
				}

				public Object listenTo()
				{
					return first[3];
				}

				public User getAuthorizedUser()
				{
					return null;
				}
			};
			try
			{
				ServerUtils.setUser(null);
				user = delegate.performAuthorization(call);
				link.send(0, Link.USER, null, user);
				return true;
			}
			catch (OmeaException e)
			{
				link.send(0, Link.ERROR, null, e);
				return false;
			}
			catch (RuntimeException e)
			{
				LOG.log(Level.WARNING, "Authorization failed", e);
				link.send(0, Link.ERROR, null, new OmeaException("Authorization failed: " + e));
				return false;
			}
		}

		private void subscribe(String service) throws OmeaIOException
		{
			ServiceAgent agent = services.get(service);
			if (agent == null)
			{
				link.send(0, Link.ERROR, service, new OmeaException("No service " + service));
				return;
			}
			ServerUtils.setUser(user);
			agent.addNotificationListener(user);
			subscriptions.add(service);
			link.send(0, Link.SUBSCRIBED, service, null);
		}

		private void call(final int id, final String service, final Object request)
		{
			final Conversation call = new Conversation(id, link, user, null);
			calls.put(id, call);
			callCount.incrementAndGet();
			threads.execute(new Runnable()
			{
				public void run()
				{
					ServerUtils.setUser(user);
					try
					{
						ServiceAgent agent = services.get(service);
						if (agent == null)
							throw new OmeaException("No service " + service);
						agent.handleCall(request, call);
						link.send(id, Link.END, null, null);
					}
					catch (OmeaException e)
					{
						answerFailure(id, e);
					}
					catch (RuntimeException e)
					{
						LOG.log(Level.WARNING, "Call of " + service + " failed", e);
						answerFailure(id, new OmeaException(service + ": " + e));
					}
					finally
					{
						calls.remove(id);
						ServerUtils.setUser(null);
					}
				}
			});
		}

		private void answerFailure(int id, OmeaException e)
		{
			try
			{
				link.send(id, Link.ERROR, null, e);
			}
			catch (OmeaIOException ignored)
			{
				// the client is gone
			}
		}
	}
}
