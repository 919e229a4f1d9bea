/*
 * A serializable cluster message wrapping a transaction notice; execute passes the notice, with
 * the target cluster's instance, to InstanceCacheUpdater.performUpdate.
 */
package palio.cluster.messages;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.services.designer.InstanceCacheUpdater;

import torn.omea.framework.transaction.TransactionNotice;

public class DesignerClusterMessage extends ClusterMessage {
	private static final long serialVersionUID = 7199785539784952525L;
 
	private final TransactionNotice notice;
	
	
	public DesignerClusterMessage(TransactionNotice notice) {
		this.notice = notice;
	}


	@Override
	public void execute(Cluster target) {
		// Nothing here catches exceptions from the update.
		InstanceCacheUpdater.performUpdate(target.getInstance(), notice);
	}
}
