/*
 * Adds a designer check on top of the shared password lookup: super.handle must run first because
 * it sets the user that ServerUtils.getUser reads, and any user that is not a DesignerUser is
 * rejected.
 */
package palio.designer.authorization;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

import palio.services.users.DesignerUser;

import torn.omea.net.ServerUtils;
import torn.omea.net.User;

public class DesignerUserPerServicePasswordHandler extends
		PerServicePasswordHandler {

	public DesignerUserPerServicePasswordHandler(GlobalPasswordHandler gp) {
		super(gp);
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException {
		super.handle(callbacks);
		
		User user = ServerUtils.getUser();
		if(!(user instanceof DesignerUser)) {
			throw new SecurityException("You need to have designer user priviledges to access this service");
		}		
	}
}
