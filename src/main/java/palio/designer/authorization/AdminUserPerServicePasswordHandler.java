/*
 * Adds an admin check on top of the shared password lookup: super.handle registers the user for
 * the request, then the handler rejects the call with a SecurityException unless that user is an
 * AdminUser.
 */
package palio.designer.authorization;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

import palio.services.users.AdminUser;

import torn.omea.net.ServerUtils;
import torn.omea.net.User;

public class AdminUserPerServicePasswordHandler extends
		PerServicePasswordHandler {

	public AdminUserPerServicePasswordHandler(GlobalPasswordHandler gp) {
		super(gp);
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException {
		super.handle(callbacks);
		
		User user = ServerUtils.getUser();
		if(!(user instanceof AdminUser)) {
			throw new SecurityException("You need to have admin user priviledges to access this service");
		}
	}
}
