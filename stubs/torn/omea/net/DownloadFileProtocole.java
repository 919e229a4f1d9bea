// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import torn.omea.framework.errors.OmeaIOException;

public class DownloadFileProtocole
{
	static final int CHUNK = 64 * 1024;

	/**
	 * Sends the stream in chunks (byte[]) through call.say and closes it; the caller has already said the total
	 * length, so the client reads chunks until it has that many bytes.
	 */
	public static void sendFile(InputStream in, Call call) throws OmeaIOException
	{
		byte[] buffer = new byte[CHUNK];
		try
		{
			try
			{
				for (int n; (n = in.read(buffer)) > 0;)
					call.say(Arrays.copyOf(buffer, n));
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new OmeaIOException("Cannot read the file sent: " + e.getMessage(), e);
		}
	}
}
