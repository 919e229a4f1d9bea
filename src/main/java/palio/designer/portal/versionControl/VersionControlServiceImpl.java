/*
 * Web service facade over the per-instance version control data. Both methods look up the calling
 * designer's Instance by name, get its VersionControlServicePerInstance through DesignerServices,
 * and delegate to it; no readiness check is made on the instance.
 */
package palio.designer.portal.versionControl;

import java.io.IOException;
import java.util.Set;

import javax.jws.WebService;

import palio.PalioServer;
import palio.Version;
import palio.services.designer.DesignerServices;
import palio.services.users.DesignerUser;

import pl.com.torn.evvotix.PalioServerException;
import pl.com.torn.evvotix.portal.versionControl.VersionControlService;
import pl.com.torn.evvotix.portal.versionControl.VersionControlState;
import pl.com.torn.evvotix.util.soap.MTOMUtils;
import pl.com.torn.evvotix.util.soap.MTOMWrapper;

import torn.omea.net.ServerUtils;

@WebService(endpointInterface = "pl.com.torn.evvotix.portal.versionControl.VersionControlService",
			targetNamespace = "http://evvotix.torn.com.pl",
			serviceName = "VersionControlService",
			portName = "versionControl"
)
public class VersionControlServiceImpl implements VersionControlService {
	
	public void markObjectsAsEdited(Set<Long> ids){
		DesignerUser user = (DesignerUser)ServerUtils.getUser();
		VersionControlServicePerInstance service = DesignerServices.getPalioDesignerServer(PalioServer.getInstance(user.getInstanceName())).getVersionControlService();
		// Replaces this user's edit marks with exactly the given ids; the per-instance method
		// handles ids that have no state yet and a null set.
		service.markObjectsAsEdited(ids);
	}
	
	public MTOMWrapper getEditionState() throws PalioServerException{
		DesignerUser user = (DesignerUser)ServerUtils.getUser();
		VersionControlServicePerInstance service = DesignerServices.getPalioDesignerServer(PalioServer.getInstance(user.getInstanceName())).getVersionControlService();
		try {
			// Serializes the snapshot from getDeepCopy rather than the live maps, tagged with
			// Version.getSpecificationVersion(). An IOException is printed and rethrown as a
			// PalioServerException carrying its message.
			return MTOMUtils.wrap(service.getDeepCopy(), VersionControlState.class, Version.getSpecificationVersion());
		} catch (IOException e) {
			e.printStackTrace();
			throw new PalioServerException("Version control data serialization exception: " + e.getMessage());
		}
	}
}
