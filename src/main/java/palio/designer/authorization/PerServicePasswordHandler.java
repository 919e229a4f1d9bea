/*
 * Acts as the WSS4J password callback for one service: it logs the identifier from the callback,
 * asks the shared GlobalPasswordHandler for the password, which also registers the user, and sets
 * it on the callback for WSS4J to verify.
 */
package palio.designer.authorization;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;

public class PerServicePasswordHandler implements CallbackHandler {

	private final GlobalPasswordHandler globalPasswords;

	public PerServicePasswordHandler(GlobalPasswordHandler gp) {
		this.globalPasswords = gp;
	}

	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException {
		// Only the first callback is handled, and it must be a WSPasswordCallback.
		WSPasswordCallback pc = (WSPasswordCallback) callbacks[0];

		System.out.println("Handling authorization for user "
				+ pc.getIdentifier() + " (usage = " + pc.getUsage() + ")");

		String password = globalPasswords.registerUserAndGetPassword(pc
				.getIdentifier());

		pc.setPassword(password);
	}

}
