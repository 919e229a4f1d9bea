/*
 * Connects a network service channel to the instance's version-control service. The constructor
 * looks up that service and registers the agent as its listener. handleCall either marks a set of
 * objects as edited and confirms, or answers with the service's deep copy. Every edition-state
 * change is broadcast to all clients under this agent's service name.
 */
package palio.services.versionControl;

import java.util.Set;

import palio.Instance;
import palio.designer.portal.versionControl.VersionControlListener;
import palio.designer.portal.versionControl.VersionControlServicePerInstance;
import palio.services.designer.DesignerServices;

import pl.com.torn.evvotix.portal.versionControl.VersionControlState;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

public class VersionControlServiceAgent implements ServiceAgent, VersionControlListener {

    private final Server server;
    private final String serviceName;
    private final VersionControlServicePerInstance service;


    public VersionControlServiceAgent(final Instance instance, final Server server, final String serviceName) {
        this.server = server;
        this.serviceName = serviceName;

        // The service is resolved once, here; all calls and notifications go through this one
        // instance.
        service = DesignerServices.getPalioDesignerServer(instance).getVersionControlService();
        service.addVersionControlListener(this);
    }

    /**
     * Per-user registration is a no-op because state changes are dispatched to CallCases.ALL
     * rather than to tracked users.
     */
    public void removeNotificationListener(final User user) {
    }

    public void addNotificationListener(final User user) {
    }

    /**
     * Only a Set request edits state; any other request, including null, is treated as a read and
     * gets the deep copy.
     */
    public void handleCall(final Object request, final Call call) throws OmeaException {
        if (request instanceof Set) {
            service.markObjectsAsEdited((Set) request);
            call.say(CallParts.CONFIRMATION);
        } else {
            call.say(service.getDeepCopy());
        }
    }

    @Override
    public void editionStateChanged(final VersionControlState newEditionState) {
        // Runs on every edition-state change and pushes the new state to every connected client of
        // this service name.
        server.dispatchMessage(serviceName, newEditionState, CallCases.ALL);
    }
}
