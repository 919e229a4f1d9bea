// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/** A server listening on a TCP port; it starts serving in the constructor. */
public class DefaultServer extends GenericServer
{
	public DefaultServer(int port, GenericServer.Delegate delegate) throws OmeaException
	{
		throw new UnsupportedOperationException("DefaultServer (port " + port + ") not yet implemented: issue 'Remote calls' (#8)");
	}
}
