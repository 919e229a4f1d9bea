/*
 * Loads the session with the given ID through the instance and adds it to the local cache under
 * the session type when executed on a cluster node, logging an error if none is found or reading
 * fails.
 */
package palio.cluster.messages;

import palio.Instance;
import palio.PalioException;
import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PSession;

/**
 * Class to open session in cluster.
 */
public class SessionOpenMessage extends ClusterMessage {
	private static final long serialVersionUID = -1500386483540812040L;
	/**
	 * Opened session ID
	 */
	private final Long sessionId;
	
	public SessionOpenMessage(Long sessionId) {
		this.sessionId = sessionId;
	}

	
	@Override
	public void execute(Cluster target) {
		try {
			PSession session = target.getInstance().getSession(sessionId);
			
			// A null result is only logged, so nothing is cached for that ID.
			if (session != null)
				target.getInstance().addToCache(Instance.SESSION, session, sessionId);
			else
				target.getLogger().error("No session " + sessionId + " in database");
		} catch (PalioException e) {
			target.getLogger().error("Cannot read session " + sessionId);
		}
	}
}
