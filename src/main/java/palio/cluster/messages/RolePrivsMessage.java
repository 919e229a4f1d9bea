package palio.cluster.messages;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PRole;

/**
 * Message for sending assignment of new privilege to the role permission.
 */
public class RolePrivsMessage extends ClusterMessage {
	private static final long serialVersionUID = 988728772136420942L;

	/**
	 * ID of the role.
	 */
	private final Long roleID;

	/**
	 * Privilege number.
	 */
	private final Long privID;

	/**
	 * <code>true</code> if privilege should be added, <code>false</code> if
	 * removed
	 */
	public final boolean addOrRemove;
	
	
	public RolePrivsMessage(boolean addOrRemove, Long roleID, Long privID) {
		this.addOrRemove = addOrRemove;
		this.roleID = roleID;
		this.privID = privID;
	}
	
	
	@Override
	public void execute(Cluster target) {
		// A role missing from this node's cache is skipped, but the hierarchy below is still
		// cleared.
		PRole role = target.getInstance().getCachedRole(roleID);
		
		if (role != null) {
			if (addOrRemove)
				role.addPriv(privID);
			else
				role.removePriv(privID);
		}
		
		// Runs whether or not the role was cached, so the privilege-to-role hierarchy is dropped
		// either way.
		target.getInstance().clearPrivsToRolesHierarchy();
	}

}
