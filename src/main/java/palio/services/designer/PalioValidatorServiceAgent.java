package palio.services.designer;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.validator.CheckScriptPackage;
import palio.validator.ValidationResult;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

public class PalioValidatorServiceAgent implements ServiceAgent {

    private final Instance instance;
    private final Server server;
    private final String serviceName;

    public PalioValidatorServiceAgent(Instance instance, Server server, String serviceName) {
        this.instance = instance;
        this.server = server;
        this.serviceName = serviceName;
    }

    @Override
    public void addNotificationListener(User user) {
    }

    @Override
    public void removeNotificationListener(User user) {
    }

    /**
     * Validates the object with the given id using CheckScriptPackage and replies with
     * the fields of the ValidationResult as a map (or null when the object is valid):
     * message, resourceKind, resourceId, warnCode, extraParam
     * <p/>
     * message: human readable message
     * resourceKind: kind of the validated resource
     * resourceId: code of the object
     * warnCode: identificator of validator warn
     * extraParam: some extra information
     * @param object id of the object (Long)
     * @param call call to reply to
     * @throws OmeaException
     */
    @Override
    public void handleCall(Object object, Call call) throws OmeaException {

        CheckScriptPackage check = new CheckScriptPackage(instance);
        ValidationResult result = null;
        try {
            result= check.checkOneElement(instance.getObject((Long) object));
        } catch (PalioException e) {
            call.say(e);
            return;
        } catch (Throwable throwable) {
            Logger.error(instance, String.format("Cannot validate object: %s", object), throwable);
            return;
        }

        call.say(result != null ? result.asMap() : null);
    }
}
