/*
 * Applies a session region change on the target: execute takes the session from the instance
 * cache, loads it on a miss, and sets the region only when it differs.
 */
package palio.cluster.messages;

import palio.Instance;
import palio.PalioException;
import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PSession;

/**
 * Class to broadcast region changes in cluster enviroment.
 */
public class SessionChangeRegionMessage extends ClusterMessage {
	private static final long serialVersionUID = -7082799426442383611L;

	private final Long sessionId;
	private final Long regionId;
	
	
	public SessionChangeRegionMessage(Long sessionId, Long regionId) {
		this.sessionId = sessionId;
		this.regionId = regionId;
	}

	@Override
	public void execute(Cluster target) {
		Instance instance = target.getInstance();
		PSession session = instance.getCachedSession(sessionId);

		try {
			if (session == null)
				session = instance.getSession(sessionId);

			// The null-safe comparison makes a null regionId against a session with no region a
			// no-op, as is a session that could not be found.
			if (session != null && !java.util.Objects.equals(session.getRegionID(), regionId))
				session.setRegionID(regionId);
		} catch (PalioException e) {
			target.getLogger().error("Cannot change session region", e);
		}
	}

}
