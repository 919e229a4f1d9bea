/*
 * Exposes the portal web service by delegating each call to a PortalServicePerInstance. Every
 * method takes the current user from ServerUtils, casts it to DesignerUser, and fetches the
 * per-instance service by the user's instance name. It then delegates the call and converts
 * checked failures into PalioServerException after printing the stack trace. The message prefix of
 * each exception tells which step failed.
 */
package palio.designer.portal;

import java.io.IOException;

import javax.jws.WebService;

import palio.Instance;
import palio.PalioException;
import palio.designer.PerInstanceService;
import palio.services.users.DesignerUser;

import pl.com.torn.evvotix.PalioServerException;
import pl.com.torn.evvotix.portal.PortalService;
import pl.com.torn.evvotix.portal.PortalStructureDeltaData;
import pl.com.torn.evvotix.util.soap.MTOMUtils;
import pl.com.torn.evvotix.util.soap.MTOMWrapper;

import torn.omea.net.ServerUtils;

/** Portal service implementation
 */
@WebService
        (endpointInterface = "pl.com.torn.evvotix.portal.PortalService", targetNamespace = "http://evvotix.example",
        serviceName = "PortalService", portName = "portal")
public class PortalServiceImpl implements PortalService {

    // Static, so it is shared by every endpoint object. createService builds a new
    // PortalServicePerInstance for the given Instance.
    public static final PerInstanceService<PortalServicePerInstance> services =
            new PerInstanceService<PortalServicePerInstance>() {
                @Override
                protected PortalServicePerInstance createService(Instance instance) {
                    return new PortalServicePerInstance(instance);
                }
            };

    // portal structure since the given version
    public MTOMWrapper getStructure(long sinceVersion) throws PalioServerException {
        // The cast throws ClassCastException if the current user is not a DesignerUser, and a null
        // user fails on getInstanceName below.
        DesignerUser user = (DesignerUser)ServerUtils.getUser();
        System.out.println("Reading portal structure for user " + user);
        PortalServicePerInstance service = services.getService(user.getInstanceName());
        try {
            // An IOException is reported as a serialization failure and a PalioException as a read
            // failure, so the caller can tell the two apart.
            return service.readStructure(sinceVersion);
        } catch (IOException e) {
            e.printStackTrace();
            throw new PalioServerException("Portal serialization failed: " + e.getMessage());
        } catch (PalioException e) {
            e.printStackTrace();
            throw new PalioServerException("Reading portal structure failed: " + e.getMessage());
        }
    }

    public String readObjectContent(long id) throws PalioServerException {
        DesignerUser user = (DesignerUser)ServerUtils.getUser();
        System.out.println("Reading object content for user " + user + ", object id = " + id);
        PortalServicePerInstance service = services.getService(user.getInstanceName());
        try {
            return service.selectObjectContent(id);
        } catch (PalioException e) {
            e.printStackTrace();
            throw new PalioServerException("Reading object content failed for id = " + id + ": " + e.getMessage());
        }
    }

    public byte[] readMediaContent(long id) throws PalioServerException {
        DesignerUser user = (DesignerUser)ServerUtils.getUser();
        System.out.println("Reading object content for user " + user + ", object id = " + id);
        PortalServicePerInstance service = services.getService(user.getInstanceName());
        try {
            return service.selectMediaContent(id);
        } catch (PalioException e) {
            e.printStackTrace();
            throw new PalioServerException("Reading multimedia object content failed for id = " + id + ": " + e.getMessage());
        }
    }

    // apply the delta structure to the portal
    public long performTransaction(MTOMWrapper delta) throws PalioServerException {
        DesignerUser user = (DesignerUser)ServerUtils.getUser();
        System.out.println("Performing transaction for user " + user);
        PortalServicePerInstance service = services.getService(user.getInstanceName());

        try {

            // Catching Exception means a failed MTOM extraction is reported the same way as a
            // failed write. The returned long comes straight from writeStructureDelta.
            return service.writeStructureDelta((PortalStructureDeltaData)MTOMUtils.extract(delta, PortalStructureDeltaData.class));
        } catch (Exception e) {
            e.printStackTrace();
            throw new PalioServerException("Performing transaction failed: " + e.getMessage());
        }
    }

    public MTOMWrapper performTransactionAndGetStructure(MTOMWrapper delta, long sinceVersion) throws PalioServerException {
        DesignerUser user = (DesignerUser)ServerUtils.getUser();
        System.out.println("Performing transaction for user " + user);
        PortalServicePerInstance service = services.getService(user.getInstanceName());

        try {
            // The write's return value is discarded here. If the write fails, the read below never
            // runs. If the write succeeds but the read fails, this method does nothing to undo the
            // write, and the caller still receives an exception.
            service.writeStructureDelta((PortalStructureDeltaData)MTOMUtils.extract(delta, PortalStructureDeltaData.class));
        } catch (Exception e) {
            e.printStackTrace();
            throw new PalioServerException("Performing transaction failed: " + e.getMessage());
        }

        // read the structure since the given version
        try {
            return service.readStructure(sinceVersion);
        } catch (IOException e) {
            e.printStackTrace();
            throw new PalioServerException("Portal serialization failed: " + e.getMessage());
        } catch (PalioException e) {
            e.printStackTrace();
            throw new PalioServerException("Reading portal structure failed: " + e.getMessage());
        }
    }
    public long getSequence(String elementType) throws PalioServerException {
        DesignerUser user = (DesignerUser)ServerUtils.getUser();
        System.out.println("Performing transaction for user " + user);
        PortalServicePerInstance service = services.getService(user.getInstanceName());
        try {
            // The element type string is passed through unchanged, and a PalioException is
            // reported together with that type.
            return service.getSequence(elementType);
        } catch (PalioException e) {
            e.printStackTrace();
            throw new PalioServerException("Cannot get sequence for element type = " + elementType + ": " + e.getMessage());
        }
    }
}
