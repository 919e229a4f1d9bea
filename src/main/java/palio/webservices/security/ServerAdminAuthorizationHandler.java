/*
 * Authorizes only server administrators, by login and password through PalioServer.authorizeAdmin.
 * It ignores the privileges argument. Password lookup and login-only authorization always throw
 * UnsupportedOperationException.
 */
package palio.webservices.security;

import palio.Instance;
import palio.PalioException;
import palio.PalioServer;
import palio.webservices.WebServiceData;

public class ServerAdminAuthorizationHandler extends UserAuthorizationHandler {

	public ServerAdminAuthorizationHandler(Instance instance, WebServiceData webServiceData) {
		super(instance, webServiceData);
	}

	@Override
	public void authorize(String username, String password, String[] privs) {
		try {
			if (!PalioServer.authorizeAdmin(username, password)) {
				throw new SecurityException("Invalid user name or password");
			}
		} catch (PalioException ex) {
			// A failure inside the admin check is also reported as a SecurityException.
			throw new SecurityException(ex);
		}
	}

	@Override
	public String getPassword(String username) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void authorize(String username, String[] privs) {
		throw new UnsupportedOperationException();
	}

}
