// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;

/** One conversation with a client. */
public interface Call
{
	/** Sends a reply, or a part of one, to the client. */
	void say(Object message) throws OmeaIOException;

	/** Waits for the client's next message in this conversation. */
	Object listenTo() throws OmeaException;

	User getAuthorizedUser();
}
