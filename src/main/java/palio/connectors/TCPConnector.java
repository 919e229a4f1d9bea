package palio.connectors;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import palio.Messages;
import palio.PalioException;
import palio.config.PalioConfig;

/**
 * Connector used to make TCP connections to hosts. It has additional
 * configuration property:
 * 
 * <li>timeout - timeout for host response (in seconds)</li>
 */
public class TCPConnector extends PooledConnector
{
	protected final String host;

	protected final int port;

	/**
	 * Read timeout in milliseconds; -1 means no timeout is set on new sockets.
	 */
	protected int timeout = -1;

	protected String charset;

	protected static boolean acceptsURL(String URL)
	{
		return URL.startsWith("tcp://");
	}

	public TCPConnector(String url, Properties properties)
	{
		super(url, properties);
		String[] splitted = url.split("[:/]");
		this.host = splitted[3];
		this.port = Integer.parseInt(splitted[4]);
		// The property is given in seconds; "30" becomes 30000 ms.
		String timeout = properties.getProperty("timeout");
		if (timeout != null)
			this.timeout = Integer.parseInt(timeout) * 1000;
		this.charset = properties.getProperty("charset");
		if (this.charset == null)
			this.charset = PalioConfig.getCharset();
	}

	@Override
	protected PooledConnection newConnection(PooledConnection conn) throws PalioException
	{
		PooledConnection connection;
		try
		{
			// Any failure here, including an unparsable or unreachable host, is caught below and
			// reported with host and port.
			Socket socket = new Socket(this.host, this.port);
			if (this.timeout > 0)
				socket.setSoTimeout(this.timeout);
			connection = new TCPConnection(this)//
					.init(socket);
		}
		catch (Throwable e)
		{
			ConnectorLogConfiguration configuration = getLogConfiguration();
			throw new PalioException(configuration.getNameForLog() + ' '//
					+ Messages.getLabel("Error.NoConnection") + ' ' + this.host //
					+ ':' + this.port, e, configuration.getFileErrorLog());
		}
		return connection;
	}

	@Override
	void refreshConnection(PooledConnection connection) throws IOException
	{
		Socket socket = ((TCPConnection) connection).getSocket();
		// A socket that was never connected makes the pool discard or replace this connection.
		if (!socket.isConnected())
			throw new IOException("Not connected");
	}

	private static byte[] read(TCPConnection conn) throws IOException
	{
		InputStream in = conn.getInputStream();
		LinkedList bufList = new LinkedList();
		int countAll = 0;
		int count;
		byte[] buf;
		Socket socket = conn.getSocket();
		int soTimeout = socket.getSoTimeout();
		// The first byte waits under the configured timeout; this is how an unresponsive host is
		// detected.
		int first = in.read();
		if (first == -1)
			throw new IOException("Connection closed");
		bufList.add(new Integer(first));
		countAll++;
		// After the first byte the timeout is lifted, so the rest of the reply is read until the
		// peer closes the stream, however slowly it arrives.
		socket.setSoTimeout(0);
		try
		{
		while (true)
		{
			// Whole buffered chunks are taken when available; otherwise a blocking single-byte
			// read waits for more data or end of stream.
			count = in.available();
			if (count > 0)
			{
				buf = new byte[count];
				count = in.read(buf);
				countAll += count;
				bufList.add(buf);
			}
			else
			{
				int code = in.read();
				if (code == -1)
					break;
				bufList.add(new Integer(code));
				countAll++;
			}
		}
		}
		finally
		{
			// Restored so the pooled socket keeps its configured timeout for the next caller.
			socket.setSoTimeout(soTimeout);
		}
		// The list mixes byte[] chunks and Integer single bytes; both are flattened here in
		// arrival order.
		byte[] result = new byte[countAll];
		countAll = 0;
		for (Iterator iter = bufList.iterator(); iter.hasNext();)
		{
			Object val = iter.next();
			if (val instanceof byte[])
			{
				buf = (byte[]) val;
				System.arraycopy(buf, 0, result, countAll, buf.length);
				countAll += buf.length;
			}
			else
				result[countAll++] = ((Integer) val).byteValue();
		}
		return result;
	}

	private static void write(TCPConnection conn, byte[] data) throws IOException
	{
		OutputStream out = conn.getOutputStream();
		out.write(data);
		out.flush();
	}

	/**
	 * dataLog is the text logged when write tracing is on, and may be null otherwise.
	 */
	private void write(byte[] data, String dataLog) throws PalioException
	{
		ConnectorLogConfiguration configuration = getLogConfiguration();
		long before = configuration.isTraceWrite() ? System.currentTimeMillis() : 0;
		TCPConnection conn = (TCPConnection) getConnection();
		try
		{
			TCPConnector.write(conn, data);
			return;
		}
		catch (IOException e)
		{
			logError("Making reconnect", e);
			// Only one retry is made; a second IOException closes the connection and is turned
			// into the configuration's exception.
			conn = (TCPConnection) reconnect(conn, e);
			try
			{
				TCPConnector.write(conn, data);
			}
			catch (IOException ex)
			{
				if (conn != null)
					conn.close();
				throw configuration.createException(ex);
			}
		}
		finally
		{
			// Runs on success and failure alike, so the borrowed or reconnected connection goes
			// back to the pool.
			putConnection(conn);
			if (configuration.isTraceWrite())
			{
				log(dataLog, null, 0, 0, -1, //
						System.currentTimeMillis() - before, "WRITE");
			}
		}
	}

	private byte[] read(byte[] data, String dataLog) throws PalioException
	{
		ConnectorLogConfiguration configuration = getLogConfiguration();
		long before = configuration.isTraceWrite() ? System.currentTimeMillis() : 0;
		TCPConnection conn = (TCPConnection) getConnection();
		try
		{
			TCPConnector.write(conn, data);
			// The reply is read on the same connection that carried the request.
			return TCPConnector.read(conn);
		}
		catch (IOException e)
		{
			logError("Making reconnect", e);
			conn = (TCPConnection) reconnect(conn, e);
			try
			{
				TCPConnector.write(conn, data);
				return TCPConnector.read(conn);
			}
			catch (IOException ex)
			{
				if (conn != null)
					conn.close();
				throw configuration.createException(ex);
			}
		}
		finally
		{
			putConnection(conn);
			if (configuration.isTraceWrite())
			{
				// Unlike write, no "WRITE" label is passed here.
				log(dataLog, null, 0, 0, -1, System.currentTimeMillis() - before, null);
			}
		}
	}

	public void write(byte[] data) throws PalioException, UnsupportedEncodingException
	{
		// The bytes are decoded only for the trace log; without tracing no string is built.
		this.write(data, getLogConfiguration().isTraceWrite() ? new String(data, this.charset)
				: null);
	}

	public void write(String data) throws PalioException, UnsupportedEncodingException
	{
		this.write(data.getBytes(this.charset), data);
	}

	public byte[] read(byte[] data) throws PalioException, UnsupportedEncodingException
	{
		return this.read(data, //
				getLogConfiguration().isTraceWrite() ? new String(data, this.charset) : null);
	}

	public String read(String data) throws PalioException, UnsupportedEncodingException
	{
		// The request and the reply both use this connector's charset.
		return new String(this.read(data.getBytes(this.charset), data), this.charset);
	}
}
