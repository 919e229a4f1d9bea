package palio.cluster.messages;

import palio.cluster.Cluster;
import palio.cluster.ClusterQuery;
import palio.pelements.PSession;

/**
 * Class to search through all members of the cluster to find all parameters of
 * the given session.
 *
 */
public class SessionParamsQuery extends ClusterQuery {
	private static final long serialVersionUID = -9044277449830737040L;

	/**
	 * ID of session which parameters are asked for.
	 */
	private final Long sessionID;
	
	public SessionParamsQuery(Long sessionID) {
		this.sessionID = sessionID;
	}
	
	
	@Override
	public Object query(Cluster target) {
		PSession session = target.getInstance().getCachedSession(sessionID);
		
		if (session == null)
			return null;
		
		return session.getParams();
	}

}
