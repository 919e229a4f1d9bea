// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public class ServerUtils
{
	private static final ThreadLocal<User> user = new ThreadLocal<User>();

	/** The user the current thread works for, or null. */
	public static User getUser()
	{
		return user.get();
	}

	public static void setUser(User u)
	{
		user.set(u);
	}

	/** Wraps an agent so that it serves only users of that class; others get an OmeaException as the answer. */
	public static ServiceAgent checkUserClass(final Class<? extends User> userClass, ServiceAgent master)
	{
		return new DedicatedServiceAgent(master)
		{
			@Override
			public void handleCall(Object request, Call call) throws OmeaException
			{
				if (userClass.isInstance(call.getAuthorizedUser()))
					super.handleCall(request, call);
				else
					call.say(new OmeaException("Service available only for " + userClass.getSimpleName()));
			}
		};
	}
}
