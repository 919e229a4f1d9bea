/*
 * Publishes the web services configured for each instance that has reached READY as CXF endpoints,
 * and checks incoming WS-Security headers through a per-service authorization handler. loadBus
 * publishes once the bus exists, and service repeats the step before every request, so instances
 * that become ready later are published on a following request. The published set means each
 * instance is handled at most once, even when its services fail. For secured services, the
 * callbacks set the request's Current before calling the handler, and service clears it after each
 * request.
 */
package palio.webservices;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.apache.cxf.transport.http.AbstractHTTPDestination;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.handler.WSHandlerConstants;
import org.apache.ws.security.message.token.UsernameToken;
import org.apache.ws.security.validate.UsernameTokenValidator;

import palio.Current;
import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.Logger;
import palio.PalioServer;
import palio.webservices.security.UserAuthorizationHandler;

/**
 * Publishes the web services of every READY instance (<tt>&lt;webServices&gt;&lt;service class&gt;</tt>) at
 * <tt>&lt;servlet path&gt;/&lt;instance&gt;/&lt;class simple name&gt;</tt>, as DesignerServlet publishes the designer's:
 * CXF, with WSS4J checking the <tt>&lt;security&gt;&lt;in&gt;</tt> params (e.g. <tt>action</tt> UsernameToken);
 * the user is checked by the <tt>authorizationHandlerClass</tt> (plain text password: authorize(login, password, privs);
 * digest: the handler's password, then authorize(login, privs)), <tt>privileges</tt> (comma separated) are required of him.
 * A service class that is not on the classpath is logged and skipped.
 */
public class WebServicesServlet extends CXFNonSpringServlet {

	private static final long serialVersionUID = 1L;

	/** Names of the instances whose services are published (instances start in their own threads). */
	private final Set<String> published = new HashSet<String>();

	@Override
	protected void loadBus(ServletConfig sc) {
		// The bus must be loaded first, because publish builds every endpoint on getBus().
		super.loadBus(sc);
		publishReadyInstances();
	}

	/**
	 * Synchronized because service calls this from concurrent requests, and the published HashSet
	 * is not thread safe.
	 */
	private synchronized void publishReadyInstances() {
		for (String name : PalioServer.getInstanceNames(true)) {
			Instance instance = PalioServer.getInstance(name);
			// The readiness check comes before published.add, so an instance that is not ready yet
			// is not marked and is tried again later. An instance without web services data is
			// marked, though.
			if (instance == null || !instance.isStateMinimumAt(InstanceLifeCycleState.READY) || !published.add(name)
					|| instance.getWebServicesData() == null) {
				continue;
			}
			for (WebServiceData service : instance.getWebServicesData()) {
				// Each service is caught on its own, so one bad class does not stop the rest of
				// the instance's services.
				try {
					publish(instance, service);
				} catch (ClassNotFoundException e) {
					Logger.error(instance, "Web service skipped, no class " + service.getClassName());
				} catch (Exception e) {
					Logger.error(instance, "Web service skipped: " + service.getClassName(), e);
				}
			}
		}
	}

	private void publish(final Instance instance, WebServiceData service) throws Exception {
		Class<?> serviceClass = Class.forName(service.getClassName());
		EndpointImpl endpoint = new EndpointImpl(getBus(), serviceClass.getDeclaredConstructor().newInstance());
		// The address is relative to the servlet: for instance "shop" and class a.b.OrderService
		// it is "/shop/OrderService".
		endpoint.publish("/" + instance.getName() + "/" + serviceClass.getSimpleName());
		Logger.info(instance, "Web service published: " + endpoint.getAddress());
		// With no security in params, no WSS4J interceptor is added and requests go unchecked.
		if (service.getSecurityInParams() == null) {
			return;
		}
		// The params are copied so that removing the two handler keys leaves the service's map
		// intact. The remaining keys go to WSS4J as its properties.
		Map<String, Object> inProps = new HashMap<String, Object>(service.getSecurityInParams());
		String handlerClass = (String) inProps.remove("authorizationHandlerClass");
		String privileges = (String) inProps.remove("privileges");
		if (handlerClass != null) {
			final UserAuthorizationHandler handler = (UserAuthorizationHandler) Class.forName(handlerClass)
					.getConstructor(Instance.class, WebServiceData.class).newInstance(instance, service);
			// The regex also drops spaces around the commas: "read , write" gives ["read",
			// "write"]. With no privileges set, null is passed to the handler.
			final String[] privs = privileges != null ? privileges.split("\\s*,\\s*") : null;
			// WSS4J calls this to get the expected password when it checks a digest, so the
			// handler supplies the stored password for the login.
			inProps.put(WSHandlerConstants.PW_CALLBACK_REF, (CallbackHandler) callbacks -> {
				for (Callback callback : callbacks) {
					WSPasswordCallback passwordCallback = (WSPasswordCallback) callback;
					setCurrent(instance);
					passwordCallback.setPassword(handler.getPassword(passwordCallback.getIdentifier()));
				}
			});
			// Replaces the default username-token validator, so the handler decides on each token.
			inProps.put(WSS4JInInterceptor.VALIDATOR_MAP, Collections.singletonMap(WSSecurityEngine.USERNAME_TOKEN, new UsernameTokenValidator() {
				@Override
				protected void verifyPlaintextPassword(UsernameToken token, RequestData data) throws WSSecurityException {
					setCurrent(instance);
					try {
						handler.authorize(token.getName(), token.getPassword(), privs);
					} catch (SecurityException e) {
						// A handler refusal becomes an authentication failure, so WSS4J rejects
						// the message.
						throw new WSSecurityException(WSSecurityException.FAILED_AUTHENTICATION, null, null, e);
					}
				}

				@Override
				protected void verifyDigestPassword(UsernameToken token, RequestData data) throws WSSecurityException {
					// The superclass compares the digest against the password from the callback
					// above, which also sets Current. Privileges are checked only after that check
					// passes.
					super.verifyDigestPassword(token, data);
					try {
						handler.authorize(token.getName(), privs);
					} catch (SecurityException e) {
						throw new WSSecurityException(WSSecurityException.FAILED_AUTHENTICATION, null, null, e);
					}
				}
			}));
		}
		endpoint.getServer().getEndpoint().getInInterceptors().add(new WSS4JInInterceptor(inProps));
	}

	/** The request's Current of the instance: the handlers open the user's session in it, the service reads it. */
	private static void setCurrent(Instance instance) {
		// An existing Current is kept, so the callback and the validator in one request share it.
		if (Instance.getCurrent() == null) {
			HttpServletRequest request = (HttpServletRequest) PhaseInterceptorChain
					.getCurrentMessage().get(AbstractHTTPDestination.HTTP_REQUEST);
			Instance.setCurrent(new Current(instance, "webservice", request != null ? request.getRemoteAddr() : null));
		}
	}

	@Override
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		publishReadyInstances();
		try {
			super.service(request, response);
		} finally {
			// Cleared even on failure, so the next request starts with none and setCurrent builds
			// a fresh one.
			Instance.setCurrent(null);
		}
	}

}
