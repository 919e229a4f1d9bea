// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/** Serves the calls of one named service. */
public interface ServiceAgent
{
	void addNotificationListener(User user);

	void removeNotificationListener(User user);

	/** Answers the request through call.say(...); an OmeaException thrown here reaches the client. */
	void handleCall(Object request, Call call) throws OmeaException;
}
