/*
 * Keeps an in-memory record, per Instance, of who is editing and who last saved each entry in four
 * Omea pools: objects, types, pages and privs. Each pool has its own ConcurrentHashMap keyed by
 * the entry's Long id. The maps are seeded from connector.listDirties once the instance reaches
 * the DATABASE state. After that they are updated by committed transactions, revision creation and
 * explicit edit marks, and pruned by a shared refresher thread. Each pass computes a cutoff
 * DEAD_TIME before now, passes it to compact and isLive, and drops states that are no longer live.
 * Every mutation that reports a change ends in fireEditionStateChanged, which hands listeners a
 * sorted deep copy of all four maps.
 */
package palio.designer.portal.versionControl;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import palio.GroupThread;
import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.Logger;
import palio.PalioException;
import palio.designer.AbstractInstanceService;
import palio.services.PalioConnectorContext;
import palio.services.users.DesignerUser;

import pl.com.torn.evvotix.portal.versionControl.ObjectEditionState;
import pl.com.torn.evvotix.portal.versionControl.VersionControlState;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool.Id;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.net.ServerUtils;
import torn.omea.net.User;

public class VersionControlServicePerInstance extends AbstractInstanceService implements ContextListener{

	/**
	 * Static, so one refresher thread serves every instance; initialize registers each instance's
	 * refreshEditionState on it.
	 */
	private static final GroupThread refresher = new GroupThread("Version Control Data Refresher", 60000, 60000);

	private final ConcurrentHashMap<Long, ObjectEditionState> objects, types, pages, privs;

	

	private final PalioConnectorContext connector;

	/**
	 * Fifteen minutes in milliseconds (15 * 60 * 1000 = 900000), so a call at 12:00:00 uses
	 * 11:45:00 as its cutoff.
	 */
	private static final int DEAD_TIME = 15 * 60 * 1000;

	public VersionControlServicePerInstance(Instance instance, PalioConnectorContext connector) {
		super(instance);
		this.connector = connector;
		this.objects = new ConcurrentHashMap<Long, ObjectEditionState>();
		this.types = new ConcurrentHashMap<Long, ObjectEditionState>();
		this.pages = new ConcurrentHashMap<Long, ObjectEditionState>();
		this.privs = new ConcurrentHashMap<Long, ObjectEditionState>();
		this.listeners = new CopyOnWriteArrayList<VersionControlListener>();
		initializeOn(InstanceLifeCycleState.DATABASE);
	}

	/**
	 * Pools other than the four tracked ones yield null, and every caller skips such ids.
	 */
	private ConcurrentHashMap<Long, ObjectEditionState> getMapForPool(OmeaPool pool){
		if(pool.getId().equals("objects")) return objects;
		else if(pool.getId().equals("types")) return types;
		else if(pool.getId().equals("pages")) return pages;
		else if(pool.getId().equals("privs")) return privs;
		return null;
	}

	public String getLastTransactionUser(OmeaObjectId id){
		ConcurrentHashMap<Long, ObjectEditionState> map = getMapForPool(id.getPool());
		if(map == null) return null;
		// The cast assumes the id is a SimplePool.Id with a Long key; any other OmeaObjectId
		// subtype throws ClassCastException.
		ObjectEditionState editionState = map.get(((Id)id).getKey());
		if(editionState == null) return null;
		return editionState.getLastSaveUser();
	}

	@Override
	protected void initialize() {
		try{
			 boolean anythingChanged = false;
			 // Each row holds the object id at index 0, the login at 1 and the save date at 3;
			 // index 2 is not read.
			 for(Object[] row : connector.listDirties(true)){
				 ConcurrentHashMap<Long, ObjectEditionState> editionState = getMapForPool(((OmeaObjectId)row[0]).getPool());
				 if(editionState == null) continue;
				 String login = (String)row[1];
				 Date save = (Date)row[3];
				 Long id = (Long)((Id)row[0]).getKey();
				 ObjectEditionState currentState = editionState.get(id);
				 if(currentState == null){
					 // putIfAbsent followed by get keeps a single state per id even if another
					 // thread inserts the same id between the check and the put.
					 editionState.putIfAbsent(id, new ObjectEditionState());
					 currentState = editionState.get(id);
				 }
				 currentState.save(login, save);
				 anythingChanged = true;
			 }
			 if(anythingChanged) fireEditionStateChanged();
			 // Registration happens only after the initial load succeeds, so a PalioException from
			 // listDirties means this instance is never refreshed periodically.
			 refresher.registerMethod(this, "refreshEditionState", instance);
		}catch (PalioException e) {
			Logger.error(instance, "Cannot initialize version control service", e);
		}
	}

	public void refreshEditionState(){
		boolean anythingChanged = false;
		// All four maps are pruned even after one of them reports a change, because each result is
		// tested in its own if rather than short-circuited.
		if(refreshEditionState(types))
			anythingChanged = true;
		if(refreshEditionState(objects))
			anythingChanged = true;
		if(refreshEditionState(pages))
			anythingChanged = true;
		if(refreshEditionState(privs))
			anythingChanged = true;
		if(anythingChanged) fireEditionStateChanged();
	}

	private boolean refreshEditionState(Map<Long, ObjectEditionState> editionState){
		boolean anythingChanged = false;
		Date dead = new Date(System.currentTimeMillis() - DEAD_TIME);
			// Iterator.remove on a ConcurrentHashMap view is allowed while other threads modify
			// the map; a state is dropped once isLive reports false for the cutoff.
			Iterator<Entry<Long, ObjectEditionState>> it = editionState.entrySet().iterator();
			while(it.hasNext()){
				Entry<Long, ObjectEditionState> entry = it.next();
				if(entry.getValue().compact(dead)) anythingChanged = true;
				if(!entry.getValue().isLive(dead)){
					it.remove();
					anythingChanged = true;
				}
			}
			return anythingChanged;
	}

	/**
	 * Sets the caller's edit marks in the objects pool to exactly the given ids. The caller is
	 * added to listed entries and removed from all others, so a null or empty set clears every
	 * mark this user holds. Other pools are not touched.
	 */
	public void markObjectsAsEdited(Set<Long> ids) {
	    String user = ((DesignerUser) ServerUtils.getUser()).getLogin();
	    boolean anythingChanged = false;
	    Date now = new Date();
	    Date dead = new Date(now.getTime() - DEAD_TIME);
	    for (Iterator<Entry<Long, ObjectEditionState>> iterator = objects.entrySet().iterator(); iterator.hasNext();) {
	        Entry<Long, ObjectEditionState> entry = iterator.next();
	        ObjectEditionState oes = entry.getValue();
	        if (ids != null && ids.contains(entry.getKey())) {
	            if (oes.addEditor(user, now)) {
	                anythingChanged = true;
	                oes.compact(dead);
	                // An editor that was just added skips the liveness check, so the entry marked
	                // in this pass is not removed in it.
	                continue;
	            }
	        } else if (oes.removeEditor(user)) {
	            anythingChanged = true;
	        }
	        if (oes.compact(dead)) {
	            anythingChanged = true;
	        }
	        if (!oes.isLive(dead)) {
	            iterator.remove();
	            anythingChanged = true;
	        }
	    }
	    if (ids != null) {
            // Ids with no state yet get a fresh one with the caller as editor; ids that already
            // had a state were handled in the first loop and are skipped.
            for (Long id : ids) {
                ObjectEditionState currentState = objects.get(id);
                if (currentState != null)
                    continue;
                objects.putIfAbsent(id, new ObjectEditionState());
                currentState = objects.get(id);
                currentState.addEditor(user, now);
                anythingChanged = true;
            }
        }
        if (anythingChanged)
            fireEditionStateChanged();
	}

	public VersionControlState getDeepCopy(){
		return new VersionControlState(getDeepCopyOfMap(types), getDeepCopyOfMap(objects), getDeepCopyOfMap(pages), getDeepCopyOfMap(privs));
	}

	private static Map<Long, ObjectEditionState> getDeepCopyOfMap(Map<Long, ObjectEditionState> states){
		// The TreeMap orders the copy by ascending id, whatever the hash order of the live map.
		Map<Long, ObjectEditionState> deepCopy = new TreeMap<Long, ObjectEditionState>();
		for(Entry<Long, ObjectEditionState> entry : states.entrySet()){
			deepCopy.put(entry.getKey(), entry.getValue().copy());
		}
		return deepCopy;
	}

	public void transactionCommited(TransactionNotice notice) {

		User user = ServerUtils.getUser();
		// Commits made by callers that are not a DesignerUser leave the edition state unchanged.
		if(user instanceof DesignerUser){
			String login = ((DesignerUser)user).getLogin();
			boolean anythingChanged = false;
			Date now = new Date();
			Date dead = new Date(System.currentTimeMillis() - DEAD_TIME);

			// Changed, created and deleted objects are all recorded the same way, as a save by
			// this login at now.
			if(handleSet(notice.getChangedObjects(), login, now, dead)) anythingChanged = true;
			if(handleSet(notice.getCreatedObjects(), login, now, dead)) anythingChanged = true;
			if(handleSet(notice.getDeletedObjects(), login, now, dead)) anythingChanged = true;

			if(anythingChanged) fireEditionStateChanged();
		}
	}

	/**
	 * The parameter shadows the objects field and may hold ids from any pool. Ids with no state
	 * are skipped, so creating a revision never adds entries.
	 */
	public void revisionCreated(Collection<OmeaObjectId> objects){
		boolean anythingChanged = false;
		Date dead = new Date(System.currentTimeMillis() - DEAD_TIME);
		for(OmeaObjectId objectId : objects){
			Map<Long, ObjectEditionState> editionState = getMapForPool(objectId.getPool());
			if(editionState == null) continue;
			Long id = (Long)((Id)objectId).getKey();
			ObjectEditionState currentState = editionState.get(id);
			if(currentState != null){
				currentState.revision();
				anythingChanged = true;
				// A state that is no longer live after revision() is removed now rather than at
				// the next refresh.
				if(!currentState.isLive(dead)) editionState.remove(id);
			}
		}
		if(anythingChanged) fireEditionStateChanged();
	}

	private boolean handleSet(Set<OmeaObjectId> changes, String user, Date now, Date dead){
		boolean anythingChanged = false;
		for(OmeaObjectId objectId : changes){
			ConcurrentHashMap<Long, ObjectEditionState> editionState = getMapForPool(objectId.getPool());
			if(editionState == null) continue;
			Long id = (Long)((Id)objectId).getKey();
			ObjectEditionState currentState = editionState.get(id);
			if(currentState == null){
				editionState.putIfAbsent(id, new ObjectEditionState());
				currentState = editionState.get(id);
			}else{
				// On an existing state, the committer stops counting as an editor before the save
				// is recorded; a new state only gets the save.
				currentState.removeEditor(user);
				currentState.compact(dead);
			}
			currentState.save(user, now);
			anythingChanged = true;
		}
		return anythingChanged;
	}

	public void contextOpened() {}

	public void contextClosed() {}
	
	private List<VersionControlListener> listeners = new CopyOnWriteArrayList<VersionControlListener>();
	
	/**
	 * Adds the version control listener.
	 *
	 * @param listener the listener
	 */
	public void addVersionControlListener(VersionControlListener listener){
		this.listeners.add(listener);
	}
	
	/**
	 * Removes the version control listener.
	 *
	 * @param listener the listener
	 */
	public void removeVersionControlListener(VersionControlListener listener){
		this.listeners.remove(listener);
	}
	
	/**
	 * Notifies the listeners with a copy of the current edition state.
	 */
	private void fireEditionStateChanged(){
		// With no listeners the deep copy is skipped. Otherwise one snapshot is shared by all
		// listeners, and the copy-on-write list lets listeners be added or removed during delivery
		// without disturbing the loop.
		if(listeners.isEmpty()) return;
		VersionControlState state = getDeepCopy();
		for(VersionControlListener listener : listeners){
			listener.editionStateChanged(state);
		}
	}
}
