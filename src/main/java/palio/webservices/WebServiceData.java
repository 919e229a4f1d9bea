package palio.webservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Web service of an instance as configured by <tt>&lt;webServices&gt;&lt;service class&gt;</tt>:
 * the implementation class, its parameters and the parameters of the incoming and outgoing
 * security (e.g. <tt>action</tt>, <tt>authorizationHandlerClass</tt>).
 * It also keeps the sessions opened for the users of the service.
 */
public class WebServiceData {

	private final String className;

	private final Map<String, String> params;

	private final Map<String, String> securityInParams;

	private final Map<String, String> securityOutParams;

	/**
	 * User ID -> ID of the session opened for the user by the authorization handler.
	 */
	private final Map<Long, Long> sessions = new ConcurrentHashMap<Long, Long>();

	public WebServiceData(String className, Map<String, String> params, Map<String, String> securityInParams,
			Map<String, String> securityOutParams) {
		this.className = className;
		this.params = params;
		this.securityInParams = securityInParams;
		this.securityOutParams = securityOutParams;
	}

	public String getClassName() {
		return className;
	}

	public Map<String, String> getSecurityInParams() {
		return securityInParams;
	}

	/**
	 * Returns sessions of the service users: user ID -> session ID.
	 */
	public Map<Long, Long> getSessions() {
		return sessions;
	}

}
