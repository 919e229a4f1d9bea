package palio.cluster.messages;

import java.util.Date;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PSession;

/**
 * Class to activate session
 */
public class SessionActivatedMessage extends ClusterMessage {
	private static final long serialVersionUID = 7264209438240795488L;
	/**
	 * the session id
	 */
	final private Long sessionId;
	/**
	 * last activated date time
	 */
	final private Date lastActivated;
	
	
	public SessionActivatedMessage(Long sessionId, Date lastActivated) {
		super();
		this.sessionId = sessionId;
		this.lastActivated = lastActivated;
	}


	/**
	 * Update activate date in session.
	 */
	@Override
	public void execute(Cluster target) {
		PSession session = target.getInstance().getCachedSession(sessionId);
		
		if (session != null)
			session.activateExternal(lastActivated);
	}
}
