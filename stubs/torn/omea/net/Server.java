// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public interface Server
{
	/** Pushes a message of a service to one user's session. */
	void sendToUser(String service, User user, Object message) throws OmeaException;

	/** Pushes a message to the users subscribed to a service. */
	void dispatchMessage(String service, Object message, CallCases cases);
}
