// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/** A client of a server's services. */
public abstract class GenericClient
{
	public interface Delegate
	{
		void subscriptionStarted();

		void subscriptionFailed(OmeaException e);

		/** Sends the credentials through call.say(...). */
		void authorization(Call call) throws OmeaException;
	}
}
