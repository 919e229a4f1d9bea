// Stand-in for the maker's torn.netobjects library (not available): written from this project's callers only; see README.
package torn.netobjects;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/** Accepts connections on a TCP port. */
public class ServerManager
{
	private final Logger logger;
	private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<ConnectionListener>();
	private final Collection<ObjectStream> connections = new ConcurrentLinkedQueue<ObjectStream>();
	private int connectionType;
	private int servicePort;
	private int resetCounter;
	private ServerSocket serverSocket;

	public ServerManager(Logger logger)
	{
		this.logger = logger;
	}

	/** 0: synchronous request/response, 1: asynchronous through a ReceiveHandler. */
	public void setConnectionType(int type)
	{
		connectionType = type;
	}

	public void addConnectionListener(ConnectionListener listener)
	{
		listeners.add(listener);
	}

	public void setServicePort(int port)
	{
		servicePort = port;
	}

	public int getServicePort()
	{
		return servicePort;
	}

	/** The object stream is reset after that many objects (by default after each one). */
	public void setResetCounter(int count)
	{
		resetCounter = count;
	}

	/** Binds the port and starts accepting; every connection is announced to the listeners (1: opened, 2: closed). */
	public void initialize() throws IOException
	{
		serverSocket = new ServerSocket(servicePort);
		servicePort = serverSocket.getLocalPort();
		final ServerSocket accepting = serverSocket;
		Thread acceptor = new Thread("netobjects server at port " + servicePort)
		{
			@Override
			public void run()
			{
				while (!accepting.isClosed())
				{
					try
					{
						accepted(accepting.accept());
					}
					catch (IOException e)
					{
						if (!accepting.isClosed())
							logger.log(e);
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		logger.log("listening at port " + servicePort);
	}

	private void accepted(Socket socket) throws IOException
	{
		final ObjectStream[] stream = new ObjectStream[1];
		stream[0] = new ObjectStream(socket, connectionType == 0, resetCounter, connections, new Runnable()
		{
			public void run()
			{
				fire(new ConnectionEvent(stream[0], 2));
			}
		});
		fire(new ConnectionEvent(stream[0], 1));
	}

	private void fire(ConnectionEvent event)
	{
		for (ConnectionListener listener : listeners)
			listener.connectionEvent(event);
	}

	public int getConnectionCount()
	{
		return connections.size();
	}

	/** Stops accepting and closes the open connections. */
	public void shutdown()
	{
		try
		{
			if (serverSocket != null)
				serverSocket.close();
		}
		catch (IOException e)
		{
			logger.log(e);
		}
		for (ObjectStream connection : connections)
			connection.close();
	}
}
