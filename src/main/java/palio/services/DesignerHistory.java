/*
 * Builds an export description of designer objects from rows of the DS_HISTORY table, selected
 * either since a date or by a patch together with all its descendant patches. Rows are read in
 * operation-date order and folded into one net state per object. Changes in LOB pools are then
 * folded into their owning pools as updates. The result is split per pool into created-or-updated
 * and deleted sets, which the returned delegate serves read-only; it lists no objects to execute.
 */
package palio.services;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import palio.Instance;
import palio.PalioException;
import palio.modules.Sql;
import palio.services.designer.PalioMetaData;
import palio.services.portal.exporting.PortalExportDelegate;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.utils.QueryUtils;

public class DesignerHistory {
	private static final String CREATED = "C";
	private static final String UPDATED = "U";
	private static final String DELETED = "D";

	public static PortalExportDelegate getModifiedElements(Instance instance, Date since) throws PalioException {
		// The date bound is inclusive, and ordering by operation date lets getExportDelegate
		// replay operations in time order.
		return getExportDelegate(instance.getPalioConnector().read("select object_pool, object_id, operation_type from DS_HISTORY where operation_date >= ? order by operation_date", new Object[] { new Timestamp(since.getTime()) }));
	}

	public static PortalExportDelegate getPatchedElements(Instance instance, Long patchId) throws PalioException {
		ArrayList allPatches = new ArrayList(7);
		allPatches.add(patchId);
		Object[] newPatchesToCheck = { patchId };
		// Walks the patch tree level by level: each pass fetches the children of the previous
		// level's ids, and the loop ends when a level has no children. For example, patch 5 with
		// child 8 and grandchild 12 ends with allPatches holding 5, 8 and 12.
		while (newPatchesToCheck != null) {
			LinkedList result = instance.getPalioConnector().read("select id from DS_PATCHES where parent_id in "
			        + Sql.toInQuery(newPatchesToCheck));
			if (result.isEmpty()) {
				newPatchesToCheck = null;
			} else {
				newPatchesToCheck = new Object[result.size()];
				int i = 0;
				for (Iterator iterator = result.iterator(); iterator.hasNext();) {
					Object[] row = (Object[]) iterator.next();
					newPatchesToCheck[i++] = row[0];
					allPatches.add(row[0]);
				}
			}
		}
		return getExportDelegate(instance.getPalioConnector().read("select object_pool, object_id, operation_type from DS_HISTORY where patch_id in "
		        + Sql.toInQuery(allPatches.toArray()) + " order by operation_date"));
	}

	private static PortalExportDelegate getExportDelegate(LinkedList<Object[]> transactions) throws PalioException {
		Map<OmeaPool, Map<OmeaObjectId, String>> pools = new HashMap<OmeaPool, Map<OmeaObjectId, String>>(17);
		for (Iterator iterator = transactions.iterator(); iterator.hasNext();) {
			Object[] row = (Object[]) iterator.next();
			OmeaPool pool = PalioMetaData.getInstance().getPool((String) row[0]);
			Map<OmeaObjectId, String> mapping = pools.get(pool);
			if (mapping == null) {
				mapping = new TreeMap<OmeaObjectId, String>(pool.getDefaultComparator());
				pools.put(pool, mapping);
			}
			OmeaObjectId object;
			try {
				object = QueryUtils.parseId(pool, (String) row[1]);
			} catch (ParseException e) {
				throw new PalioException("Cannot parse OmeaObjectId from DS_HISTORY.OBJECT_ID column: " + row[1], e);
			}
			// Net state per object: the first row sets it to that row's upper-cased type. After C,
			// a D removes the object and any other type keeps C. After U or D, a D gives D and any
			// other type gives U. For example, C then U gives C, C then D gives nothing, and D
			// then C gives U.
			String state = mapping.get(object);
			String operationType = ((String) row[2]).toUpperCase();
			if (state == null) {
				state = operationType;
			} else if (state.equals(CREATED)) {
				state = operationType.equals(DELETED) ? null : CREATED;
			} else {
				state = operationType.equals(DELETED) ? DELETED : UPDATED;
			}
			if (state != null) {
				mapping.put(object, state);
			} else {
				mapping.remove(object);
			}
		}
		// LOB pools are folded in and removed before the sets are built, so the delegate never
		// reports them.
		applyLobUpdates(pools, "objects", "object tags");
		applyLobUpdates(pools, "media", "media contents");
		final Map<OmeaPool, Set<OmeaObjectId>> changePools = new HashMap<OmeaPool, Set<OmeaObjectId>>(17);
		final Map<OmeaPool, Set<OmeaObjectId>> deletePools = new HashMap<OmeaPool, Set<OmeaObjectId>>(17);
		for (Iterator iterator1 = pools.entrySet().iterator(); iterator1.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator1.next();
			OmeaPool pool = (OmeaPool) entry.getKey();
			Map mapping = (Map) entry.getValue();
			TreeSet<OmeaObjectId> deletes = null;
			TreeSet<OmeaObjectId> changes = null;
			for (Iterator iterator11 = mapping.entrySet().iterator(); iterator11.hasNext();) {
				Map.Entry objectState = (Map.Entry) iterator11.next();
				OmeaObjectId object = (OmeaObjectId) objectState.getKey();
				Object state = objectState.getValue();
				// Holds because cancelled objects are removed from the map instead of being stored
				// with a null state.
				assert state != null;
				if (state.equals(DELETED)) {
					if (deletes == null) {
						deletes = new TreeSet<OmeaObjectId>(pool.getDefaultComparator());
						// The unmodifiable view is registered when its set is created and still
						// shows objects added later.
						deletePools.put(pool, Collections.unmodifiableSet(deletes));
					}
					deletes.add(object);
				} else {
					if (changes == null) {
						changes = new TreeSet<OmeaObjectId>(pool.getDefaultComparator());
						changePools.put(pool, Collections.unmodifiableSet(changes));
					}
					changes.add(object);
				}
			}
		}
		// Pools without an entry, including pools whose objects all cancelled out, answer with an
		// empty set.
		return new PortalExportDelegate() {
			public Set<OmeaObjectId> getCreatedOrUpdatedObjects(OmeaPool pool) {
				Set<OmeaObjectId> changes = changePools.get(pool);
				if (changes != null) {
					return changes;
				} else {
					return Collections.emptySet();
				}
			}
			public Set<OmeaObjectId> getDeletedObjects(OmeaPool pool) {
				Set<OmeaObjectId> deletes = deletePools.get(pool);
				if (deletes != null) {
					return deletes;
				} else {
					return Collections.emptySet();
				}
			}
			public Set<OmeaObjectId> getObjectsToExecute() {
				return Collections.emptySet();
			}
		};
	}

	/**
	 * For each changed LOB, marks the owning-pool object with the same key as U unless that object
	 * already has a state, so a created or deleted owner keeps its state; even a deleted LOB
	 * counts as an update. If the LOB pool has no changes, the method returns without adding an
	 * empty owner mapping.
	 */
	private static void applyLobUpdates(Map<OmeaPool, Map<OmeaObjectId, String>> pools, String _pool, String _lobPool) {
		SimplePool lobPool = (SimplePool)PalioMetaData.getInstance().getPool(_lobPool);
		Map<OmeaObjectId, String> lobMapping = pools.get(lobPool);
		if(lobMapping == null) {
			return;
		}
		SimplePool pool = (SimplePool)PalioMetaData.getInstance().getPool(_pool);
		Map<OmeaObjectId, String> mapping = pools.get(pool);
		if(mapping == null) {
			mapping = new TreeMap<OmeaObjectId, String>(pool.getDefaultComparator());
			pools.put(pool, mapping);
		}
		for (Iterator iterator = lobMapping.keySet().iterator(); iterator.hasNext(); ) {
			SimplePool.Id lob = (SimplePool.Id)iterator.next();
			SimplePool.Id object = pool.getObjectId(lob.getKey());
			if(mapping.get(object) == null) {
				mapping.put(object, UPDATED);
			}
		}
		pools.remove(lobPool);
	}
}
