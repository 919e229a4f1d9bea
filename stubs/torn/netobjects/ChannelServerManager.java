// Stand-in for the maker's torn.netobjects library (not available): written from this project's callers only; see README.
package torn.netobjects;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/** Accepts object channels on a TCP port. */
public class ChannelServerManager
{
	private final Logger logger;
	private final List<ObjectChannelMonitor> monitors = new CopyOnWriteArrayList<ObjectChannelMonitor>();
	private final Collection<ObjectStream> channels = new ConcurrentLinkedQueue<ObjectStream>();
	private int servicePort;

	public ChannelServerManager(Logger logger)
	{
		this.logger = logger;
	}

	public void addObjectChannelListener(ObjectChannelMonitor monitor)
	{
		monitors.add(monitor);
	}

	public void setServicePort(int port)
	{
		servicePort = port;
	}

	/** Binds the port and starts accepting; each accepted channel is given to the monitors. */
	public void initialize() throws IOException
	{
		final ServerSocket serverSocket = new ServerSocket(servicePort);
		Thread acceptor = new Thread("netobjects channels at port " + servicePort)
		{
			@Override
			public void run()
			{
				while (true)
				{
					try
					{
						accepted(serverSocket.accept());
					}
					catch (Exception e)
					{
						logger.log(e);
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void accepted(Socket socket) throws Exception
	{
		final ObjectStream[] channel = new ObjectStream[1];
		channel[0] = new ObjectStream(socket, false, 0, channels, new Runnable()
		{
			public void run()
			{
				for (ObjectChannelMonitor monitor : monitors)
					monitor.channelClosed(channel[0]);
			}
		});
		for (ObjectChannelMonitor monitor : monitors)
			monitor.channelCreated(channel[0]);
	}
}
