// Stand-in for the maker's torn.netobjects library (not available): written from this project's callers only; see README.
package torn.netobjects;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Opens connections and channels to a server. */
public class ClientManager
{
	private final Logger logger;
	private final Collection<ObjectStream> streams = new ConcurrentLinkedQueue<ObjectStream>();
	private int socketTimeout;
	private int connectionType;
	private String host;
	private int port;

	public ClientManager(Logger logger)
	{
		this.logger = logger;
	}

	/** Timeout of connecting and of waiting for an answer; 0: none. */
	public void setSocketTimeout(int milliseconds)
	{
		socketTimeout = milliseconds;
	}

	/** 0: synchronous request/response, 1: asynchronous through a ReceiveHandler. */
	public void setConnectionType(int type)
	{
		connectionType = type;
	}

	public void setAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public String getHostAddress()
	{
		return host;
	}

	public int getServicePort()
	{
		return port;
	}

	public Connection createConnection() throws IOException
	{
		return open(connectionType == 0);
	}

	public ObjectChannel createChannel() throws IOException
	{
		return open(false);
	}

	private ObjectStream open(boolean synchronous) throws IOException
	{
		Socket socket = new Socket();
		try
		{
			socket.connect(new InetSocketAddress(host, port), socketTimeout);
			socket.setSoTimeout(socketTimeout);
			return new ObjectStream(socket, synchronous, 0, streams, null);
		}
		catch (IOException e)
		{
			socket.close();
			logger.log("cannot connect to " + host + ':' + port + ": " + e);
			throw e;
		}
	}

	/** Closes every connection and channel opened by this manager. */
	public void shutdown()
	{
		for (ObjectStream stream : streams)
			stream.close();
	}
}
