/*
 * Logs out a session on the target node: execute finds it in the instance's session cache and
 * passes the carried logout date to logoutExternal.
 */
package palio.cluster.messages;

import java.util.Date;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PSession;

/**
 * Class to logout session
 */
public class SessionLogoutMessage extends ClusterMessage {
	private static final long serialVersionUID = -7609884885623306789L;

	final private Long sessionId;
	
	
	public SessionLogoutMessage(Long sessionId, Date logoutDate) {
		super();
		this.sessionId = sessionId;
		this.logoutDate = logoutDate;
	}

	final private Date logoutDate;

	@Override
	public void execute(Cluster target) {
		PSession session = target.getInstance().getCachedSession(sessionId);
		
		// Sessions not cached on this node are skipped, and nothing is loaded.
		if (session != null)
			session.logoutExternal(logoutDate);
	}
}
