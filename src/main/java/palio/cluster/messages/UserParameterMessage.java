package palio.cluster.messages;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PUser;

/**
 * Notify all servers in the cluster of user parameter changed.
 */
public class UserParameterMessage extends ClusterMessage {
	private static final long serialVersionUID = 6860760457054270121L;

	/**
	 * ID of the user.
	 */
	private final Long userId;
	/**
	 * Parameter name
	 */
	private final String name;
	/**
	 * New value of the parameter.
	 */
	private final Object value;
	
	
	public UserParameterMessage(Long userId, String name, Object value) {
		this.userId = userId;
		this.name = name;
		this.value = value;
	}

	@Override
	public void execute(Cluster target) {
		PUser user = target.getInstance().getCachedUser(userId);
		
		if (user != null)
			user.updateExternal(name, value);
	}

}
