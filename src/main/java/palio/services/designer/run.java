/*
 * Redirects the browser to a remote designer page, building the target URL from server settings
 * and request data. It answers with a plain text message instead when no default designer service
 * is configured, or when a named instance has not yet reached READY. The URL carries the server's
 * specification version and an optional use version. When _Instance is given, it also carries a
 * target of the form user@host:port/instance.
 */
package palio.services.designer;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.InstanceLifeCycleState;
import palio.listeners.DesignerService;

import torn.omea.utils.JavaUtils;

public final class run extends HttpServlet {
	
	protected final void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		DesignerService defaultDesignerService = palio.PalioServer.getDefaultDesignerService();
		
		if (defaultDesignerService == null) {
			
			response.getWriter().write("Sorry. This evvoTix has no jDESIGNER service configured!");
			return;
		}
		
		StringBuilder address = new StringBuilder(128);
		
		String instanceName = request.getParameter("_Instance");
		boolean instanceNotEmpty = !JavaUtils.isEmpty(instanceName);

		// Runs only when _Instance is non-empty, so the instance lookup is skipped for a bare
		// request.
		if (instanceNotEmpty && !palio.PalioServer.getInstance(instanceName).isStateMinimumAt(InstanceLifeCycleState.READY)) {
			
			response.getWriter().write("Sorry. This instance has not started yet!");
			return;
		}
		
		address.append("http://designer-host.example/palio/html.run?_Instance=designer-host.example&_PageID=8&server_version=");
		address.append(palio.PalioServer.getSpecificationVersion());

		DesignerService.UseVersion useVersion = defaultDesignerService.getUseVersion();

		if (useVersion != null) {

			address.append("&use=").append(useVersion.getName());
		}

		if (instanceNotEmpty) {
			
			address.append("&target=");
			
			String user = request.getParameter("user");
			if (!JavaUtils.isEmpty(user)) address.append(user);
			
			address.append('@');

			String queryHost = request.getHeader("host");
			// Drops any port from the Host header: for "example.org:8080" only "example.org" is
			// kept. The port written after the colon comes from the designer service instead.
			int indexOfDots = queryHost.indexOf(':');
			
			address.append(indexOfDots != -1 ? queryHost.substring(0, indexOfDots) : queryHost).append(':');
			if (defaultDesignerService.getPort() != defaultDesignerService.getDefaultPort()) address.append(defaultDesignerService.getPort());
			address.append('/').append(instanceName);
		}

		response.sendRedirect(address.toString());
	}
}
