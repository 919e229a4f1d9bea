package palio.api;

import java.util.concurrent.ConcurrentHashMap;

import palio.Instance;
import palio.PalioSecurity;
import palio.PalioServer;

/**
 * API entry point.
 *
 */
public class PalioAPI {

    private static final IServer server = new ServerImpl();

    private static final ConcurrentHashMap<String, IInstance> instances
            = new ConcurrentHashMap<String, IInstance>();

    static IInstance getInstance(String instanceName) {
        if (instanceName.equals("_Admin"))
            return null;
        IInstance result = instances.get(instanceName);
        if (result == null) {
            Instance instance = PalioServer.getInstance(instanceName);
            if (instance == null)
                return null;
            instances.putIfAbsent(instanceName, new InstanceImpl(instance));
            result = instances.get(instanceName);
        }
        return result;
    }

    /**
     * Returns entry point to server.
     *
     * @return entry point
     */
    public static IServer server() {
        return server;
    }

    /**
     * Returns entry point to current instance.
     *
     * @return entry point
     * @throws SecurityException if caller doesn't have sufficient rights
     */
    public static IInstance instance() {
        PalioSecurity.checkAccess(Instance.InstanceType.RESTRICTED);
        return getInstance(palio.Instance.getCurrent().getInstance().getName());
    }

}
