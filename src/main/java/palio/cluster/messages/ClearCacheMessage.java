package palio.cluster.messages;

import java.util.Collection;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;

public class ClearCacheMessage extends ClusterMessage {
	private static final long serialVersionUID = 6920713712907641707L;
	/**
	 * type of the element.
	 */
	private final Integer type;
	/**
	 * ID of the element, that should be removed from the cluster caches. Type could be Long, 
	 * String or a collection with these types.
	 */
	private final Object id;
	/**
	 * <code>true</code> if cache with privilege to role hierarchy should be cleared.
	 */
	private final boolean clearPrivsToRolesHierarchy;

	
	public ClearCacheMessage(Integer type, Collection<Long> id,
			boolean clearPrivsToRolesHierarchy) {
		this.type = type;
		this.id = id;
		this.clearPrivsToRolesHierarchy = clearPrivsToRolesHierarchy;
	}
	
	public ClearCacheMessage(Integer type, Long id, boolean clearPrivsToRolesHierarchy) {
		this.type = type;
		this.id = id;
		this.clearPrivsToRolesHierarchy = clearPrivsToRolesHierarchy;
	}


	public ClearCacheMessage(Integer type, String id, boolean clearPrivsToRolesHierarchy) {
		this.type = type;
		this.id = id;
		this.clearPrivsToRolesHierarchy = clearPrivsToRolesHierarchy;
	}
	

	@Override
	@SuppressWarnings("unchecked")
	public void execute(Cluster target) {
		if (type != null && type > 0) {
			if (id == null || id instanceof Long) // null: the whole type, as the sending node cleared it
				target.getInstance().clear(type, (Long)id);
			else if (id instanceof String)
				target.getInstance().clear(type, (String)id);
			else if (id instanceof Collection)
				target.getInstance().clear(type, (Collection)id);
		} else if (type == null) {
			target.getInstance().clear();
		}
		
		if (clearPrivsToRolesHierarchy)
			target.getInstance().clearPrivsToRolesHierarchy();
	}
	
}
