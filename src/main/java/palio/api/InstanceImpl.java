/*
 * Wraps a palio.Instance and serves as both its exported view and its element tree, which is why
 * getTree returns this same object. Every method except getTree first calls
 * PalioSecurity.checkAccess. Reaching the server needs MASTER, while modules and objects need
 * RESTRICTED.
 */
package palio.api;

import java.util.Set;

import palio.Instance;
import palio.PalioException;
import palio.PalioSecurity;
import palio.api.elements.IInstanceTree;
import palio.api.elements.IObject;
import palio.modules.core.Module;

/**
 * Exported version of {@link palio.Instance}
 *
 */
class InstanceImpl implements IInstance, IInstanceTree {

    private final palio.Instance instance;

    InstanceImpl(palio.Instance instance) {
        this.instance = instance;
    }

    public IServer getServer() {
        PalioSecurity.checkAccess(Instance.InstanceType.MASTER);
        return PalioAPI.server();
    }

    public Set<String> getModuleNames() {
        PalioSecurity.checkAccess(Instance.InstanceType.RESTRICTED);
        return instance.getModuleManager().getModules().keySet();
    }

    public Module getModule(String moduleName) throws PalioException {
        PalioSecurity.checkAccess(Instance.InstanceType.RESTRICTED);
        return instance.getModule(moduleName);
    }

    public IInstanceTree getTree() {
        return this;
    }

    public IObject getObject(String code) throws PalioException {
        PalioSecurity.checkAccess(Instance.InstanceType.RESTRICTED);
        // The code is first resolved through the instance's element-by-code cache, and that result
        // is then passed to instance.getObject.
        return instance.getObject(instance.getElementByCodeCache().getObject(code));
    }
}
