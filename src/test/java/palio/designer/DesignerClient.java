package palio.designer;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.handler.WSHandlerConstants;

import palio.Instance;
import palio.test.ServerTestSupport;
import palio.util.Passwords;

/** The designer client's side: CXF JAX-WS proxies of /designer/* sending a UsernameToken (PasswordDigest) of "test/login". */
final class DesignerClient {

	static final String LOGIN = "designer1";

	private static String password;

	private DesignerClient() {
	}

	/** Starts the server and makes the designer user (DS_USERS, role designer) once; returns its password as the client sends it. */
	static synchronized String start() throws Exception {
		Instance instance = ServerTestSupport.start();
		if (password == null) {
			// The stored PASSWORD is the masked bytes. The client then logs in with a string built
			// from those bytes, not with "secret".
			byte[] masked = Passwords.maskPassword("secret", instance);
			ServerTestSupport.query("insert into DS_USERS (ID, CREATE_DATE, LOGIN, PASSWORD, FIRST_NAME, LAST_NAME) values (701, now(), ?, ?, 'Ann', 'Lee') returning ID", LOGIN, masked);
			ServerTestSupport.sql("insert into DS_ROLES (ID, DS_USER_ID, SYSTEM_ID) values (701, 701, 'designer')");
			StringBuilder hex = new StringBuilder();
			for (byte b : masked) {
				hex.append(Integer.toHexString(b));
			}
			password = hex.toString();
		}
		return password;
	}

	/** A proxy of the service at /designer/path; no security header if login is null. */
	static <T> T service(Class<T> type, String path, String login, final String password) throws Exception {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(type);
		factory.setAddress(ServerTestSupport.url("designer/" + path).toString());
		if (login != null) {
			Map<String, Object> out = new HashMap<String, Object>();
			// Adds a UsernameToken and a Timestamp header to every outgoing message.
			out.put(WSHandlerConstants.ACTION, WSHandlerConstants.USERNAME_TOKEN + " " + WSHandlerConstants.TIMESTAMP);
			// The user name is "<instance>/<login>".
			out.put(WSHandlerConstants.USER, ServerTestSupport.INSTANCE + "/" + login);
			out.put(WSHandlerConstants.PASSWORD_TYPE, WSConstants.PW_DIGEST);
			// Every callback gets the same password. With PW_DIGEST only a digest of it goes on
			// the wire.
			out.put(WSHandlerConstants.PW_CALLBACK_REF, (CallbackHandler) callbacks -> ((WSPasswordCallback) callbacks[0]).setPassword(password));
			factory.getOutInterceptors().add(new WSS4JOutInterceptor(out));
		}
		return type.cast(factory.create());
	}

	/** A field of a result class that has no getter in the server's API. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object object, String name) throws Exception {
		// getDeclaredField sees only fields of the object's own class, not of its superclasses.
		// setAccessible lets private fields be read.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(object);
	}
}
