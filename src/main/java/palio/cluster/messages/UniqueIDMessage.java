package palio.cluster.messages;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;

/**
 * Supports ID avoiding when building new objects in cluster. 
 */
public class UniqueIDMessage extends ClusterMessage {
	private static final long serialVersionUID = 1867122088910066877L;

	/**
	 * ID is removed or added. 
	 */
	private final boolean add;
	
	/**
	 * The ID to block or unblock.
	 */
	private final Long uid;
	
	private UniqueIDMessage(boolean add, Long uid) {
		this.add = add;
		this.uid = uid;
	}
	
	public static UniqueIDMessage addMessage(Long uid) {
		return new UniqueIDMessage(true, uid);
	}
	
	public static UniqueIDMessage removeMessage(Long uid) {
		return new UniqueIDMessage(false, uid);
	}


	@Override
	public void execute(Cluster target) {
		if (add)
			target.getInstance().addUniqueID(uid);
		else
			target.getInstance().removeUniqueID(uid);
	}
	
}
