// Stand-in for the maker's torn.netobjects library (not available): written from this project's callers only; see README.
package torn.netobjects;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Accepts object channels on a TCP port. */
public class ChannelServerManager
{
	private static final String NOT_YET = " not yet implemented: issue 'Remote calls' (#8)";

	private final Logger logger;
	private final List<ObjectChannelMonitor> monitors = new CopyOnWriteArrayList<ObjectChannelMonitor>();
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

	/** Binds the port and starts accepting. */
	public void initialize() throws IOException
	{
		throw new UnsupportedOperationException("ChannelServerManager.initialize" + NOT_YET);
	}
}
