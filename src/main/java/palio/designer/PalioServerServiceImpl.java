/*
 * Serves the server details web service: on each request getDetails builds a new
 * PalioServerDetails holding the specification version and the instance names, both read through
 * static PalioServer calls.
 */
package palio.designer;

import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.ResponseWrapper;

import palio.PalioServer;

import pl.com.torn.evvotix.server.PalioServerDetails;
import pl.com.torn.evvotix.server.PalioServerService;

@WebService(endpointInterface = "pl.com.torn.evvotix.server.PalioServerService", targetNamespace = "http://evvotix.torn.com.pl", serviceName = "PalioServerService", portName = "server")
public class PalioServerServiceImpl implements PalioServerService {

	@Override
	@ResponseWrapper(className = "pl.com.torn.evvotix.server.PalioServerDetails")
	@WebResult(name = "structure")
	public PalioServerDetails getDetails() {
		PalioServerDetails details = new PalioServerDetails();
		details.setVersion(PalioServer.getSpecificationVersion());
		details.setInstances(PalioServer.getInstanceNames(false));

		return details;
	}

}
