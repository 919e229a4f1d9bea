// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

import java.io.IOException;
import java.net.Socket;

/** A client of a server on a TCP port; it connects on first use. */
public class DefaultClient extends GenericClient
{
	private final String host;
	private final int port;

	/** @param connections unknown meaning in the maker's library (callers pass 1); one connection is used */
	public DefaultClient(String host, int port, int connections, GenericClient.Delegate delegate, DefaultTimeouts timeouts)
	{
		super(delegate);
		this.host = host;
		this.port = port;
	}

	@Override
	protected Socket connect() throws IOException
	{
		return new Socket(host, port);
	}
}
