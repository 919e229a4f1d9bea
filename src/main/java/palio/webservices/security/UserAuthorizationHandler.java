/*
 * Base for handlers that authorize web service calls, holding the Palio instance and shared web
 * service data that subclasses use. Callers authorize by login and password, or by login alone,
 * and can fetch a login's password.
 */
package palio.webservices.security;

import palio.Instance;
import palio.webservices.WebServiceData;

public abstract class UserAuthorizationHandler {

	protected final Instance instance;

	protected final WebServiceData webServiceData;
	
	public UserAuthorizationHandler(Instance instance, WebServiceData webServiceData) {
		this.instance = instance;
		this.webServiceData = webServiceData;
	}
	
	public abstract void authorize(String login, String password, String[] privs);
	
	public abstract String getPassword(String login);
	
	public abstract void authorize(String login, String[] privs);

}
