/*
 * Starts the CXF servlet's bus and publishes the designer's SOAP services on it under fixed
 * relative paths. The bus is made the process default before any publish call, so the
 * relative-path Endpoint.publish calls attach to this servlet's bus. Every service except /server
 * gets a WS-Security interceptor that requires a username token and a timestamp, with the password
 * looked up through a per-service handler. All handlers share one GlobalPasswordHandler, so its
 * per-instance caches and performers are common to every service.
 */
package palio.designer;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.xml.ws.Endpoint;
import javax.xml.ws.soap.SOAPBinding;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.handler.WSHandlerConstants;

import palio.designer.authorization.DesignerUserPerServicePasswordHandler;
import palio.designer.authorization.GlobalPasswordHandler;
import palio.designer.authorization.PerServicePasswordHandler;
import palio.designer.portal.PortalServiceImpl;
import palio.designer.portal.execution.ExecutionServiceImpl;
import palio.designer.portal.search.SearchServiceImpl;
import palio.designer.portal.versionControl.VersionControlServiceImpl;

public class DesignerServlet extends CXFNonSpringServlet {

	@Override
	public void loadBus(ServletConfig sc) {
		super.loadBus(sc);

		Bus bus = getBus();
		BusFactory.setDefaultBus(bus);

		GlobalPasswordHandler passwords = new GlobalPasswordHandler();

		// The server details endpoint has no handler, so it is published without the WS-Security
		// interceptor.
		publish("/server", new PalioServerServiceImpl(), false, null);
		// Only the portal endpoint enables MTOM for binary attachments.
		publish("/portal", new PortalServiceImpl(), true,
				new DesignerUserPerServicePasswordHandler(passwords));
		publish("/execution", new ExecutionServiceImpl(), false,
				new DesignerUserPerServicePasswordHandler(passwords));
		publish("/search", new SearchServiceImpl(), false,
				new DesignerUserPerServicePasswordHandler(passwords));
		publish("/versionControl", new VersionControlServiceImpl(), false,
				new DesignerUserPerServicePasswordHandler(passwords));
	}

	private Endpoint publish(String path, Object service, boolean mtom,
			PerServicePasswordHandler handler) {

		// The cast to EndpointImpl is needed to reach getServer and its inbound interceptor chain.
		EndpointImpl ep = (EndpointImpl) Endpoint.publish(path, service);

		if (mtom) {
			SOAPBinding binding = (SOAPBinding) ep.getBinding();
			binding.setMTOMEnabled(true);
		}

		if (handler != null) {
			Map<String, Object> inProps = new HashMap<String, Object>();
			// The action value is a space-separated list, so both a UsernameToken and a Timestamp
			// header are required on each request.
			inProps.put(WSHandlerConstants.ACTION,
					WSHandlerConstants.USERNAME_TOKEN + " "
							+ WSHandlerConstants.TIMESTAMP);

			// With digest passwords the callback handler must supply the stored password string
			// that WSS4J uses to verify the client's digest.
			inProps.put(WSHandlerConstants.PASSWORD_TYPE,
					WSConstants.PW_DIGEST);

			inProps.put(WSHandlerConstants.PW_CALLBACK_REF, handler);

			WSS4JInInterceptor wss4jIn = new WSS4JInInterceptor(inProps);
			ep.getServer().getEndpoint().getInInterceptors().add(wss4jIn);
		}

		return ep;
	}
}
