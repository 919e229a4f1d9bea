// Stand-in for the maker's torn.netobjects library (not available): written from this project's callers only; see README.
package torn.netobjects;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Collection;

/** Serialized objects over one socket: a Connection (synchronous or with a receive handler) and an ObjectChannel. */
class ObjectStream implements Connection, ObjectChannel
{
	private final Socket socket;
	private final ObjectOutputStream out;
	private final ObjectInputStream in;
	private final boolean synchronous;
	private final int resetCounter;
	private final Collection<ObjectStream> owner;
	private final Runnable onClose;
	private int written;
	private volatile boolean open = true;

	/** @param owner the set of open streams of the manager (removed on close) */
	ObjectStream(Socket socket, boolean synchronous, int resetCounter, Collection<ObjectStream> owner, Runnable onClose) throws IOException
	{
		this.socket = socket;
		this.synchronous = synchronous;
		this.resetCounter = resetCounter;
		this.owner = owner;
		this.onClose = onClose;
		out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		out.flush();
		in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
		owner.add(this);
	}

	public Object sendObject(Object o) throws IOException
	{
		if (!synchronous)
		{
			writeObject(o);
			return null;
		}
		synchronized (in)
		{
			writeObject(o);
			try
			{
				return in.readObject();
			}
			catch (ClassNotFoundException e)
			{
				throw new IOException(e);
			}
		}
	}

	/** Reads the objects of the peer on a new thread and passes them to the handler until the stream ends. */
	public void setReceiveHandler(final ReceiveHandler handler)
	{
		Thread reader = new Thread("netobjects reader " + socket.getRemoteSocketAddress())
		{
			@Override
			public void run()
			{
				try
				{
					while (open)
						handler.objectReceived(ObjectStream.this, readObject());
				}
				catch (Exception e)
				{
					// the peer closed the connection, or the stream broke: the connection ends
				}
				finally
				{
					close();
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	public Object readObject() throws IOException, ClassNotFoundException
	{
		synchronized (in)
		{
			return in.readObject();
		}
	}

	public void writeObject(Object o) throws IOException
	{
		synchronized (out)
		{
			out.writeObject(o);
			if (++written >= resetCounter)
			{
				out.reset();
				written = 0;
			}
			out.flush();
		}
	}

	public void reset() throws IOException
	{
		synchronized (out)
		{
			out.reset();
		}
	}

	public boolean isOpen()
	{
		return open;
	}

	public synchronized void close()
	{
		if (!open)
			return;
		open = false;
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			// already broken
		}
		owner.remove(this);
		if (onClose != null)
			onClose.run();
	}
}
