package palio.modules.core;

import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.cluster.Cluster;

/**
 * Each module that needs to communicate with the same module on other instances in cluster must extend this class.
 * Method {@link #sendMessage(Object[])} sends a message to the cluster, and messages from other instances are
 * received in {@link #handleMessage(Object[])}.
 */
public abstract class ClusterModule extends Module {
	
	/**
	 * This module name, as given by {@link ModuleManager#getNameForClass(Class)}.
	 */
	private final String moduleName;
	
	/**
	 * 
	 * @param instance
	 * @deprecated
	 *  use primary constructor {@link #ClusterModule(Instance, Properties)}
	 */
	@Deprecated
	public ClusterModule(Instance instance) {
		super(instance);
		moduleName = ModuleManager.getNameForClass(getClass());
	}

	/**
	 * Our main constructor.
	 * @param instance
	 * @param parameters
	 */
	public ClusterModule(Instance instance, Properties parameters){
		super(instance, parameters);
		moduleName = ModuleManager.getNameForClass(getClass());
	}

	/**
	 * In this method module receives message (as array of Objects) sent from other instance in cluster.
	 * @param message
	 */
	public abstract void handleMessage(final Object message[]);
	
	/**
	 * Send message to other instances in cluster with same module name. 
	 * @param message
	 */
	protected void sendMessage(final Object message[]){
		Cluster cluster = instance.getCluster();
		if(cluster!=null){ //checking if the instance runs in a cluster
			cluster.sendClusterModuleMessage(moduleName, message);
		}
	}	
}
