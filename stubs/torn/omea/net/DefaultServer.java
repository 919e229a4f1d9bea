// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

import java.io.IOException;
import java.net.ServerSocket;

import torn.omea.framework.errors.OmeaException;

/** A server listening on a TCP port; it starts serving in the constructor. */
public class DefaultServer extends GenericServer
{
	private final ServerSocket serverSocket;

	public DefaultServer(int port, GenericServer.Delegate delegate) throws OmeaException
	{
		super(delegate);
		try
		{
			serverSocket = new ServerSocket(port);
		}
		catch (IOException e)
		{
			throw new OmeaException("Cannot listen at port " + port + ": " + e.getMessage(), e);
		}
		Thread acceptor = new Thread("omea server at port " + port)
		{
			@Override
			public void run()
			{
				while (!serverSocket.isClosed())
				{
					try
					{
						serve(serverSocket.accept());
					}
					catch (IOException e)
					{
						// closed by shutdown, or a failed accept: go on while open
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	@Override
	public void shutdown()
	{
		try
		{
			serverSocket.close();
		}
		catch (IOException e)
		{
			// already closed
		}
		super.shutdown();
	}
}
