// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

import java.io.OutputStream;

import torn.omea.framework.errors.OmeaException;

public class UploadFileProtocole
{
	/**
	 * Receives chunks through call.listenTo into the stream, and closes it.
	 * @return false if the client cancelled or failed
	 */
	public static boolean receiveFile(OutputStream out, Call call) throws OmeaException
	{
		throw new UnsupportedOperationException("UploadFileProtocole.receiveFile not yet implemented: issue 'Remote calls' (#8)");
	}
}
