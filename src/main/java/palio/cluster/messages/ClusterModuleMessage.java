/*
 * A serializable cluster message naming a module and its arguments; execute resolves the module on
 * the target's instance and hands it the arguments as a ClusterModule.
 */
package palio.cluster.messages;

import palio.PalioException;
import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.modules.core.ClusterModule;

public class ClusterModuleMessage extends ClusterMessage {
	private static final long serialVersionUID = -6585020891852836471L;
	private final String moduleName;
	private final Object[] params;
	
	
	public ClusterModuleMessage(String moduleName, Object[] params) {
		this.moduleName = moduleName;
		this.params = params;
	}


	@Override
	public void execute(Cluster target) {
		try {
			((ClusterModule)target.getInstance().getModule(moduleName)).handleMessage(params);
		} catch (PalioException e) {
			// A failed module lookup is logged and not rethrown.
			target.getLogger().fatal("Cannot find module " + moduleName, e);
		}
	}

}
