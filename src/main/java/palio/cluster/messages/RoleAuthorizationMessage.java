package palio.cluster.messages;

import palio.Instance;
import java.util.Date;

import palio.PalioException;
import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PUser;

/**
 * Cluster message that adds or removes a role-region pair on a user; the constructor chosen fixes
 * addRole, so the direction is set at creation.
 */
public class RoleAuthorizationMessage extends ClusterMessage {
	private static final long serialVersionUID = 7342124218358199458L;

	/**
	 * Type of the pair assigning object. Supported are user and session types.
	 */
	private final int type;
	/**
	 * ID of the user or session.
	 */
	private final Long ID;
	/**
	 * ID of the role to be added or removed.
	 */
	private final Long roleID;
	/**
	 * ID of the region to be added or removed.
	 */
	private final Long regionID;
	/**
	 * Expire date of the pair role-region.
	 */
	private final Date expireDate;
	

	/**
	 * Add new pair role-region to user or session. Operation marked with
	 * <code>true</code>.
	 */
	public final boolean addRole;

	
	/**
	 * Creates a new adding message
	 * @param ID object ID
	 * @param roleID role to be added
	 * @param regionID region to be added
	 * @param expireDate expire date of added pair role-region
	 */
	public RoleAuthorizationMessage(int type, Long ID, Long roleID, Long regionID, Date expireDate) {
		this.addRole = true;
		this.type = type;
		this.ID = ID;
		this.roleID = roleID;
		this.regionID = regionID;
		this.expireDate = expireDate;
	}
	
	/**
	 * Creates a new removing message
	 * @param ID object ID
	 * @param roleID role to be removed
	 * @param regionID region to be removed
	 */
	public RoleAuthorizationMessage(int type, Long ID, Long roleID, Long regionID) {
		this.addRole = false;
		this.type = type;
		this.ID = ID;
		this.roleID = roleID;
		this.regionID = regionID;
		// A removing message never carries an expire date.
		this.expireDate = null;
	}
	
	
	@Override
	public void execute(Cluster target) {
		// only the user type is handled here
		if (type == Instance.USER) {
			// Only a user already cached on this node is changed; an uncached user, or a session
			// type, makes the message do nothing.
			PUser user = target.getInstance().getCachedUser(ID);
			if (user != null) {
				try {
					if (addRole)
						user.addRoleExternal(roleID, regionID, expireDate);
					else
						user.removeRoleExternal(roleID, regionID);
				} catch (PalioException e) {
					StringBuilder buffer = new StringBuilder(128);
					buffer.append("Cannot ").append(addRole ? "add" : "remove").append(" pair role-region ")
						.append(addRole ? "to" : "from");
					buffer.append(type == Instance.SESSION ? " sessions" : " users");
					// The failure is logged and not rethrown, so execute returns normally and the
					// user keeps its previous roles.
					target.getLogger().error(buffer.toString(), e);
				}
			}
		}
	}

}
