// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

/** A client of a server on a TCP port; it connects on first use. */
public class DefaultClient extends GenericClient
{
	private final String host;
	private final int port;
	private final int connections;
	private final GenericClient.Delegate delegate;
	private final DefaultTimeouts timeouts;

	public DefaultClient(String host, int port, int connections, GenericClient.Delegate delegate, DefaultTimeouts timeouts)
	{
		this.host = host;
		this.port = port;
		this.connections = connections;
		this.delegate = delegate;
		this.timeouts = timeouts;
	}
}
