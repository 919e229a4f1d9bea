/*
 * Authorizes web service callers as Palio users. It looks the user up by login, checks the
 * password only on the three-argument path, then reuses the user's live session recorded in the
 * shared WebServiceData map or creates and records a new one. The session is activated and set as
 * the current instance's session before any privilege check, so it stays installed even if that
 * check fails. Every failure surfaces as a SecurityException.
 */
package palio.webservices.security;

import org.apache.commons.codec.binary.Hex;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.pelements.PSession;
import palio.pelements.PUser;
import palio.webservices.WebServiceData;

public class PalioUserAuthorizationHandler extends UserAuthorizationHandler {

	public PalioUserAuthorizationHandler(Instance instance, WebServiceData webServiceData) {
		super(instance, webServiceData);
	}
	
	public void authorize(String login, String password, String[] privs) {
		authorize(login, password, privs, true);
	}
	
	public String getPassword(String login) {
		PUser user = null;
		try {
			user = instance.getUser(login);
		} catch (PalioException ex) {
			//invalid user name or password
			Logger.error(instance, "Password error: invalid user #"+login+"#", ex);
			throw new SecurityException("Invalid user name");
		}
		// Encodes the stored password bytes as lowercase hex text; no password is compared here.
		return Hex.encodeHexString(user.getPassword());
	}
	
	public void authorize(String login, String[] privs) {
		authorize(login, null, privs, false);
	}
	
	private void authorize(String login, String password, String[] privs, Boolean checkPassword) {
		PUser user = null;
		try {
			user = instance.getUser(login);
		} catch (PalioException ex) {
			//invalid user name or password
			Logger.error(instance, "login/password authorization error: invalid user #"+login+"#", ex);
			throw new SecurityException("Invalid user name or password");
		}
		// The login-only overload passes false, so its null password is never checked.
		if (checkPassword && !user.checkPassword(password)) {
			//invalid user name or password
			Logger.error(instance, "login/password authorization error: invalid password for user #"+login+"#");
			throw new SecurityException("Invalid user name or password");
		}
		PSession session = getOrCreateSession(user);
		try {
			session.activate();
		} catch (PalioException ex) {
			throw new SecurityException("Error while refreshing session", ex);
		}
		// Installed on Instance.getCurrent(), not on the instance field, so the session is tied to
		// the instance handling this call.
		Instance.getCurrent().setSession(session);
		// A null privs array skips the privilege check entirely.
		if (privs != null) {
			try {
				if (!session.hasOneOfPrivsNames(privs, (Long)null )) {
					//no privileges
					throw new SecurityException("Insufficient privileges");
				}
			} catch (PalioException ex) {
				throw new SecurityException("Error while checking privileges", ex);
			}
		}
	}

	private PSession getOrCreateSession(PUser user) {
		try {
			PSession session = null;
			Long sessionId = null;
			session = getActiveSession(user.getID());
			if (session == null) {
				// The lookup is repeated under the lock so two concurrent calls for the same user
				// create only one session. The put replaces any recorded id whose session has
				// died.
				synchronized (webServiceData) {
					session = getActiveSession(user.getID());
					if (session == null) {
						sessionId = Instance.getCurrent().createSession(user);
						session = instance.getSession(sessionId);
						webServiceData.getSessions().put(user.getID(), sessionId);
					}
				}
			}
			return session;
		} catch (PalioException ex) {
			throw new SecurityException("Unable to get/create session", ex);
		}
	}

	private PSession getActiveSession(Long userId) throws PalioException {
		PSession session = null;
		Long sessionId = webServiceData.getSessions().get(userId);
		if (sessionId != null) {
			session = instance.getSession(sessionId);
			// A recorded session that is no longer alive counts as absent, so the caller creates a
			// fresh one.
			if (!session.isAlive()) {
				session = null;
			}
		}
		return session;
	}
}
