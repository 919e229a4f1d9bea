// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

import java.io.IOException;
import java.io.OutputStream;

import torn.omea.framework.errors.OmeaException;

public class UploadFileProtocole
{
	/**
	 * Receives chunks (byte[]) through call.listenTo into the stream until the client says CallParts.CONFIRMATION,
	 * and closes the stream.
	 * @return false if the client cancelled (said anything else) or the stream failed
	 */
	public static boolean receiveFile(OutputStream out, Call call) throws OmeaException
	{
		try
		{
			try
			{
				for (Object chunk = call.listenTo(); !CallParts.CONFIRMATION.equals(chunk); chunk = call.listenTo())
				{
					if (!(chunk instanceof byte[]))
						return false;
					out.write((byte[]) chunk);
				}
				return true;
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
