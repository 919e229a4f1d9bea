package palio.services;

import palio.PalioException;
import palio.PalioServer;
import palio.services.users.PalioUser;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Agent of the palio.commons service: calls common to every user logged into the service provider.
 * <p/>
 * Requests: <code>{"palio.commons.change-password", PalioUser target (null: the caller), String oldPassword,
 * String newPassword}</code>, answered by CallParts.CONFIRMATION or by the exception.
 */
public class PalioCommonsServiceAgent implements ServiceAgent {

	public static final String CHANGE_PASSWORD = "palio.commons.change-password";

	private final AbstractServiceProvider provider;

	public PalioCommonsServiceAgent(AbstractServiceProvider provider) {
		this.provider = provider;
	}

	public void addNotificationListener(User user) {
	}

	public void removeNotificationListener(User user) {
	}

	public void handleCall(Object request, Call call) throws OmeaException {
		try {
			Object[] data = request instanceof Object[] ? (Object[])request : null;
			if (data != null && data.length == 4 && CHANGE_PASSWORD.equals(data[0])) {
				changePassword(call.getAuthorizedUser(), (PalioUser)data[1], (String)data[2], (String)data[3]);
				call.say(CallParts.CONFIRMATION);
			} else {
				call.say(new PalioException("Unknown request: " + request));
			}
		} catch (PalioException e) {
			call.say(e.createTransportableException());
		}
	}

	private void changePassword(User requester, PalioUser target, String oldPassword, String newPassword) throws PalioException {
		if (!(requester instanceof PalioUser))
			throw new PalioException("Password can be changed only by a user logged into an instance");
		if (target == null)
			target = (PalioUser)requester;
		UserManagementCenter.changePassword((PalioUser)requester, target, oldPassword, newPassword);
		// the old password must not log in any more
		provider.clearAuthorizationCache(PalioServer.getInstance(target.getInstanceName()));
	}
}
