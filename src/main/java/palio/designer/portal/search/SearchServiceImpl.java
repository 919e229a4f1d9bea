/*
 * Exposes object search as a SOAP web service. Each call finds the palio Instance that belongs to
 * the calling designer user, passes the pattern and case flag to SearchObjects.searchObjects, and
 * returns the Long ids it finds.
 */
package palio.designer.portal.search;

import javax.jws.WebService;

import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.PalioException;
import palio.PalioServer;
import palio.services.users.DesignerUser;

import pl.com.torn.evvotix.PalioServerException;
import pl.com.torn.evvotix.portal.search.SearchService;

import torn.omea.net.ServerUtils;
import torn.omea.net.User;

@WebService(endpointInterface = "pl.com.torn.evvotix.portal.search.SearchService",
            targetNamespace = "http://evvotix.torn.com.pl",
            serviceName = "SearchService",
            portName = "search")
public class SearchServiceImpl implements SearchService {

    public Long[] searchObjects(String pattern, boolean caseSensitive) throws PalioServerException {
        try{
            // A PalioException is rethrown as a PalioServerException that carries only its
            // message, so the cause and stack trace do not reach the client.
            return SearchObjects.searchObjects(getInstance(), pattern, caseSensitive);
        }catch(PalioException e){
            throw new PalioServerException(e.getMessage());
        }
    }

    private Instance getInstance() {
        User user = ServerUtils.getUser();
        // The cast throws ClassCastException if the caller is not a DesignerUser, and
        // searchObjects does not catch that or the SecurityException thrown below.
        DesignerUser designerUser = (DesignerUser)user;
        Instance instance = PalioServer.getInstance(designerUser.getInstanceName());
        if (instance == null) {
            throw new SecurityException("Unknown instance: " + designerUser.getInstanceName());
        } else if (!instance.isStateMinimumAt(InstanceLifeCycleState.READY)) {
            throw new SecurityException("Instance not ready: " + designerUser.getInstanceName());
        }
        return instance;
    }
}
