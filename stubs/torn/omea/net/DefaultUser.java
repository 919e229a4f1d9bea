// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

import java.io.Serializable;

/** A user known by login; equal logins are the same user. */
public class DefaultUser implements User, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String login;

	public DefaultUser(String login)
	{
		this.login = login;
	}

	public String getLogin()
	{
		return login;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof DefaultUser && login.equals(((DefaultUser) obj).login);
	}

	@Override
	public int hashCode()
	{
		return login.hashCode();
	}

	@Override
	public String toString()
	{
		return login;
	}
}
