/*
 * Carries one session parameter name and value; on the target, execute sets it on the cached
 * session through setParamExternal.
 */
package palio.cluster.messages;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PSession;

/**
 * Informs all servers in cluster about change of any session parameter
 */
public class SessionParameterMessage extends ClusterMessage {
	private static final long serialVersionUID = 4325349546241832005L;
	
	private final Long sessionId;
	private final String name;
	private final Object value;
	
	
	public SessionParameterMessage(Long sessionId, String name, Object value) {
		super();
		this.sessionId = sessionId;
		this.name = name;
		this.value = value;
	}


	@Override
	public void execute(Cluster target) {
		PSession session = target.getInstance().getCachedSession(sessionId);
		
		// Only a session already cached on this node is updated; a miss is ignored without loading
		// it.
		if (session != null)
			session.setParamExternal(name, value);
	}
	
}
