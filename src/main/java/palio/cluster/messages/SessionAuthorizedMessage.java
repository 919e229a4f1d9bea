package palio.cluster.messages;

import palio.Instance;
import palio.PalioException;
import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PSession;
import palio.pelements.PUser;

/**
 * Class to authorize new session.
 */
public class SessionAuthorizedMessage extends ClusterMessage {
	private static final long serialVersionUID = 2074035542833177854L;
	private final Long sessionId;
	private final Long userId;
	
	
	/**
	 * Session authorization cluster class.
	 * @param sessionId the id of the session
	 * @param userId the id of the user related to the session
	 */
	public SessionAuthorizedMessage(Long sessionId, Long userId) {
		super();
		this.sessionId = sessionId;
		this.userId = userId;
	}


	/**
	 * gets user and session objects and authorize in into user object
	 */
	@Override
	public void execute(Cluster target) {
		Instance instance = target.getInstance();
		PUser user = instance.getCachedUser(userId);
		PSession session = instance.getCachedSession(sessionId);
		
		if (user == null && session == null) {
			return;
		}
		
		try {
			if (user == null)
				user = instance.getUser(userId);
			
			if (session == null)
				session = instance.getSession(sessionId);
			
			user.loginExternal(session);
		} catch (PalioException e) {
			target.getLogger().error("Cannot authorize session", e);
		}
	}

}
