/*
 * Exposes server-wide instance listing and lookup to API callers. Both methods first require
 * MASTER access through PalioSecurity.checkAccess.
 */
package palio.api;

import java.util.Set;

import palio.Instance;
import palio.PalioSecurity;
import palio.PalioServer;

/**
 * Exported version of {@link palio.PalioServer}
 *
 */
class ServerImpl implements IServer {
    public Set<String> getInstanceNames() {
        PalioSecurity.checkAccess(Instance.InstanceType.MASTER);
        return PalioServer.getInstanceNames(false);
    }

    public IInstance getInstance(String instanceName) {
        PalioSecurity.checkAccess(Instance.InstanceType.MASTER);
        return PalioAPI.getInstance(instanceName);
    }

}
