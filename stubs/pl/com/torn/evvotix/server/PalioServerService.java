// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.server;

import javax.jws.WebService;

/**
 * What the server is (palio.designer.PalioServerServiceImpl).
 */
@WebService(targetNamespace = "http://evvotix.torn.com.pl", name = "PalioServerService")
public interface PalioServerService {

	PalioServerDetails getDetails();
}
