/*
 * Implements the LoginService web service contract; its login operation only prints a message to
 * standard output and performs no checks of its own.
 */
package palio.designer;

import javax.jws.WebService;

import pl.com.torn.evvotix.PalioServerException;
import pl.com.torn.evvotix.login.LoginService;

@WebService(endpointInterface = "pl.com.torn.evvotix.login.LoginService", targetNamespace = "http://evvotix.torn.com.pl", serviceName = "LoginService", portName = "login")
public class LoginServiceImpl implements LoginService {

	@Override
	public void login() throws PalioServerException {
		System.out.println("Logging ...");
	}
}
