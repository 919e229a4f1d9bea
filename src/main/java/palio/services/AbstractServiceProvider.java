/*
 * Runs a network service as a Palio listener. The constructor opens a server on a configured or
 * default port, installs the subclass's services, and routes each incoming call's authorization
 * back into this object. Authorization reads the target instance name from the call's first
 * argument and hands the arguments to a per-instance authorization performer, which the subclass
 * creates lazily and which stays cached for the provider's lifetime. The cache of each performer
 * can be cleared per instance, and close shuts the server down.
 */
package palio.services;

import java.util.HashMap;
import java.util.Properties;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.PalioServer;
import palio.listeners.PalioListener;
import palio.resources.PResources;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.DefaultServer;
import torn.omea.net.GenericServer;
import torn.omea.net.User;

public abstract class AbstractServiceProvider extends PalioListener {

   
    /**
     * @return Returns the port.
     */
    public int getPort() {
        return port;
    }

    
    private final GenericServer server;    
    private final int port;
    
    protected AbstractServiceProvider(String name, Instance instance, Properties properties) throws PalioException {
        super(name, instance, properties);
        // A non-numeric port property makes Integer.parseInt throw NumberFormatException out of
        // the constructor; an absent property falls back to the subclass default.
        String _port = properties.getProperty("port");
        this.port = _port != null ? Integer.parseInt(_port) : getDefaultPort();
        try {
            server = new DefaultServer(port, new GenericServer.Delegate() {
                public User performAuthorization(Call call) throws OmeaException {
                    return AbstractServiceProvider.this.doAuthorization(call);
                }
            });
        } catch (OmeaException e) {
            throw new PalioException(e);
        }
        // Called during construction, so subclass implementations run before any subclass field
        // initializers and must not depend on those fields.
        enableAllServices(server);
        if (instance != null) {
			Logger.info(PResources.get("services/service-instance-started", "service", getServiceName(), "instance", instance.getName(), "port", Integer.toString(port)));
        } else {
			Logger.info(PResources.get("services/service-started", "service", getServiceName(), "port", Integer.toString(port)));
        }
    }
    
    public String info() {
        return new StringBuffer(128).append(super.info())
                .append(" count: ").append(server.getCallCount())
                .toString();
    }
    

    public void close() {
		Logger.info(PResources.get("services/service-shutdown", "service", getServiceName(), "port", Integer.toString(port)));
        server.shutdown();
    }

    protected abstract int getDefaultPort();
    
    /**
     * Takes the class name after the last dot, e.g. "a.b.FooProvider" gives "FooProvider"; a class
     * in the default package keeps its full name.
     */
    protected String getServiceName() {
    	String listenerName = getClass().getName();
    	int index = listenerName.lastIndexOf(".");
    	return index == -1 ? listenerName : listenerName.substring(index+1);
    }
    
    protected abstract AbstractAuthorizationPerformer createAuthorizationPerformer(Instance instance); 
    protected abstract void enableAllServices(GenericServer server);

    /**
     * The call payload is an argument array whose first element is the instance name. A null or
     * empty array yields a null user and touches no performer. Palio errors, including an unknown
     * instance name, go back to the caller as transportable OmeaExceptions.
     */
    private User doAuthorization(Call call) throws OmeaException {
        Object[] args = (Object[])call.listenTo();
        if (args == null || args.length == 0) {
        	return null;
        } else {
        	Instance instance = PalioServer.getInstance((String)args[0]);
            try {
                if (instance == null) {
					throw new PalioException(PResources.get("services/no-such-instance", "name", (String)args[0]));
                }
	            return getAuhorizationPerformer(instance).loginIntoService(args);
            } catch (PalioException e) {
            	throw new OmeaException(e.createTransportableException());
            }
        }
    }

    /**
     * Keyed by instance and guarded by its own monitor; entries are added on first authorization
     * and are not removed here.
     */
    private final HashMap<Instance, AbstractAuthorizationPerformer> authorizationPerformers = new HashMap<Instance, AbstractAuthorizationPerformer>();
    
    /**
     * Clears the authorization cache kept for the given instance.
     */
    public final void clearAuthorizationCache(Instance instance) {
        synchronized (authorizationPerformers) {
            AbstractAuthorizationPerformer performer = authorizationPerformers.get(instance);
            // If no call has authorized against this instance yet, no performer exists and there
            // is nothing to clear.
            if (performer == null) {
                return;
            }
            performer.clearCache();
        }
    }
    
    private AbstractAuthorizationPerformer getAuhorizationPerformer(Instance instance) throws PalioException {
	    AbstractAuthorizationPerformer performer;
        // The lookup and the insertion happen under one lock, so concurrent first calls for an
        // instance create only one performer.
        synchronized (authorizationPerformers) {
	    	performer = authorizationPerformers.get(instance);
	        if (performer == null) {
	            performer = createAuthorizationPerformer(instance);
	            authorizationPerformers.put(instance, performer);
        	}
	    }
        return performer;
	}
    
    /**
     * Subclass-defined login logic bound to one instance; loginIntoService receives the full
     * argument array, with the instance name still at index 0.
     */
    protected abstract class AbstractAuthorizationPerformer {
        
        protected final Instance instance;
        
        public AbstractAuthorizationPerformer(Instance instance) {
            this.instance = instance;
        }
        
        public abstract User loginIntoService(Object[] args) throws PalioException;
        public abstract void clearCache();
    }
}
