// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import torn.omea.framework.errors.OmeaIOException;

/**
 * The socket between a client and a server: serialized frames {Integer call, String kind, String service, Object payload}.
 * Call 0 is the session itself (authorization, subscriptions, pushed messages).
 */
class Link
{
	static final String AUTH = "auth", USER = "user", CALL = "call", SAY = "say", END = "end", ERROR = "error",
			SUBSCRIBE = "subscribe", SUBSCRIBED = "subscribed", PUSH = "push";

	private final Socket socket;
	private final ObjectOutputStream out;
	private final ObjectInputStream in;

	Link(Socket socket) throws IOException
	{
		this.socket = socket;
		out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		out.flush();
		in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
	}

	void send(int call, String kind, String service, Object payload) throws OmeaIOException
	{
		try
		{
			synchronized (out)
			{
				out.writeObject(new Object[] { call, kind, service, payload });
				out.reset();
				out.flush();
			}
		}
		catch (IOException e)
		{
			throw new OmeaIOException("Cannot send " + kind + " of call " + call + ": " + e, e);
		}
	}

	/** The next frame; an IOException when the link is closed. */
	Object[] receive() throws IOException
	{
		try
		{
			return (Object[]) in.readObject();
		}
		catch (ClassNotFoundException e)
		{
			throw new IOException(e);
		}
	}

	void close()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			// already closed
		}
	}
}
