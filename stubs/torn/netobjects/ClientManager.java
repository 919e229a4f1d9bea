// Stand-in for the maker's torn.netobjects library (not available): written from this project's callers only; see README.
package torn.netobjects;

import java.io.IOException;

/** Opens connections and channels to a server. */
public class ClientManager
{
	private static final String NOT_YET = " not yet implemented: issue 'Remote calls' (#8)";

	private final Logger logger;
	private int socketTimeout;
	private int connectionType;
	private String host;
	private int port;

	public ClientManager(Logger logger)
	{
		this.logger = logger;
	}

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
		throw new UnsupportedOperationException("ClientManager.createConnection" + NOT_YET);
	}

	public ObjectChannel createChannel() throws IOException
	{
		throw new UnsupportedOperationException("ClientManager.createChannel" + NOT_YET);
	}

	public void shutdown()
	{
		throw new UnsupportedOperationException("ClientManager.shutdown" + NOT_YET);
	}
}
