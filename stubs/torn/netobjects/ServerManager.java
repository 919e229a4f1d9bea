// Stand-in for the maker's torn.netobjects library (not available): written from this project's callers only; see README.
package torn.netobjects;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Accepts connections on a TCP port. */
public class ServerManager
{
	private static final String NOT_YET = " not yet implemented: issue 'Remote calls' (#8)";

	private final Logger logger;
	private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<ConnectionListener>();
	private int connectionType;
	private int servicePort;
	private int resetCounter;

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

	/** The object stream is reset after that many objects. */
	public void setResetCounter(int count)
	{
		resetCounter = count;
	}

	/** Binds the port and starts accepting. */
	public void initialize() throws IOException
	{
		throw new UnsupportedOperationException("ServerManager.initialize" + NOT_YET);
	}

	public int getConnectionCount()
	{
		throw new UnsupportedOperationException("ServerManager.getConnectionCount" + NOT_YET);
	}

	public void shutdown()
	{
		throw new UnsupportedOperationException("ServerManager.shutdown" + NOT_YET);
	}
}
