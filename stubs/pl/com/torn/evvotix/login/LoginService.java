// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.login;

import javax.jws.WebService;

import pl.com.torn.evvotix.PalioServerException;

/**
 * Designer login (palio.designer.LoginServiceImpl).
 */
@WebService(targetNamespace = "http://evvotix.torn.com.pl", name = "LoginService")
public interface LoginService {

	void login() throws PalioServerException;
}
