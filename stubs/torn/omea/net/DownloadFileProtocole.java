// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

import java.io.InputStream;

import torn.omea.framework.errors.OmeaIOException;

public class DownloadFileProtocole
{
	/** Sends the stream in chunks through call.say; the caller has already said the total length. */
	public static void sendFile(InputStream in, Call call) throws OmeaIOException
	{
		throw new UnsupportedOperationException("DownloadFileProtocole.sendFile not yet implemented: issue 'Remote calls' (#8)");
	}
}
