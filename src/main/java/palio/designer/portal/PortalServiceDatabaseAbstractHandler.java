package palio.designer.portal;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnectable;

import pl.com.torn.evvotix.portal.PalioElement;
import pl.com.torn.evvotix.portal.PortalStructureData;
import pl.com.torn.evvotix.portal.PortalStructureDeltaData;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.transaction.TransactionNotice;

/**
 * Abstract handler for portal infrastructure entities.
 */
abstract class PortalServiceDatabaseAbstractHandler<K, E extends PalioElement<K>> {
	protected final SimplePool pool, contentPool;

	private final String tableId, tableName, primaryColumn;

	protected PortalServiceDatabaseAbstractHandler(SimplePool pool, SimplePool contentPool, String tableId, String tableName, String primaryColumn) {
		this.pool = pool;
		this.contentPool = contentPool;
		this.tableId = tableId;
		this.tableName = tableName;
		this.primaryColumn = primaryColumn;
	}

	/**
	 * Method selects part of {@link PortalStructureData} from database.
	 *
	 * @param instance	instance connection
	 * @param structure	structure to fill with data
	 * @throws PalioException
	 */
	final void selectFromDatabase(Instance instance, PortalStructureData structure) throws PalioException {
		selectFromDatabase(instance, structure, null);
	}

	/**
	 * Method fills {@link PortalStructureDeltaData} from database with objects created or changed according to omea notice
	 * and collects ids of deleted objects.
	 *
	 * @param instance 		instance connection
	 * @param structure		structure to fill with database data
	 * @param notice		omea update notice (used for getting created, changed and deleted objects)
	 * @throws PalioException
	 */
	final void fillDeltaStructure(Instance instance, PortalStructureDeltaData structure, TransactionNotice notice) throws PalioException {
		// read created and changed objects
		selectFromDatabase(instance, structure, filterExistingElementsToRead(notice));

		// collect deleted objects
		fillDeleted(notice, getDeletedElements(structure));
	}

	protected abstract void selectFromDatabase(Instance instance, PortalStructureData structure, Set<K> ids) throws PalioException;

	protected final void helper_selectFromDatabase(Instance instance, String query, Set<K> ids, SQLConnectable.QueryReader selectionHandler) throws PalioException {
		query = appendWhere(query, ids, null);
		if (query == null) return;	// there is nothing to read
		instance.getPalioConnector().fastRead(selectionHandler, query);
	}

	protected abstract Set<K> getDeletedElements(PortalStructureDeltaData structure);

	final void deleteFromDatabase(Instance instance, PortalStructureDeltaData deltaStructure, Set<OmeaObjectId> deleted) throws PalioException {
		Set<K> ids = getDeletedElements(deltaStructure);
		if (!ids.isEmpty()) {
			instance.getPalioConnector().write(appendWhere("delete from "+tableName, ids, deleted));
		}
	}

	abstract void insertUpdateToDatabase(Instance instance, PortalStructureData currentStructure, PortalStructureDeltaData deltaStructure, Set<OmeaObjectId> inserted, Set<OmeaObjectId> updated) throws PalioException;

	protected void helper_insertUpdateToDatabase(Instance instance, Map<K, E> currentElements, Map<K, E> deltaElements, Set<OmeaObjectId> inserted, Set<OmeaObjectId> updated) throws PalioException {
		for (Map.Entry<K, E> entry : deltaElements.entrySet()) {
			E deltaElement = entry.getValue();
			E currentElement = currentElements.get(deltaElement.getId());

			// update timestamps for entity if necessary
			E updatedElement = updateTimestamps(deltaElement, currentElement);
			if (updatedElement != deltaElement) {
				deltaElement = updatedElement;
				entry.setValue(updatedElement);
			}

			// update proper row
			boolean includeContent = helper_insertUpdateToDatabaseRow(instance, deltaElement, currentElement != null);

			// mark as updated if element existed, inserted otherwise
			(currentElement != null ? updated : inserted).add(pool.getObjectId(deltaElement.getId()));

			if (includeContent) {
				updated.add(contentPool.getObjectId(deltaElement.getId()));
			}
		}
	}

	/**
	 * Updates timestamps or other properties of database stored element.
	 *
	 * @param deltaElement		element to save
	 * @param currentElement	current element in database
	 * @return	updated {@link E} if necessary, original deltaElement otherwise
	 */
	protected E updateTimestamps(E deltaElement, E currentElement) {
		return deltaElement;
	}

	/**
	 * Method update row in table for <code>object</code>. If object in database should be deleted it should be done instantly.
	 *
	 * @param instance	palio instance
	 * @param element	delta element
	 * @param updating	true if we do updating old row or inserting new one
	 * @return true if this object has relation to {@link #contentPool} too.
	 * @throws PalioException
	 */
	protected boolean helper_insertUpdateToDatabaseRow(Instance instance, E element, boolean updating) throws PalioException {
		return false;
	}

	final boolean isPoolHandled(OmeaPool poolArg) {
		if (pool.getId().equals(poolArg.getId())) return true;
		return contentPool != null && contentPool.getId().equals(poolArg.getId());
	}

	/**
	 *
	 * @param query			query to which we append filtering part of query returns null if there is no ids and in the same time ids are not null
	 * @param ids			ids to filter; null if we should not filter
	 * @param fillOmeaSet	filled by omea object ids for ids given; can be null if it is having no sense
	 * @return				query for database
	 */
	private String appendWhere(String query, Set<K> ids, Set<OmeaObjectId> fillOmeaSet) {
		if (ids != null) {
			if (ids.isEmpty()) return null;

			StringBuilder builder = new StringBuilder(query.length() + 20 + ids.size() * 5);
			builder.append(query).append(" where ").append(primaryColumn).append(" in (");
			boolean following = false;
			for (K id : ids) {
				if (following) builder.append(',');
				if (id instanceof String)
					builder.append('\'').append(((String) id).replace("'", "''")).append('\'');
				else
					builder.append(id);
				following = true;

				if (fillOmeaSet != null)
					fillOmeaSet.add(pool.getObjectId(id));
			}
			builder.append(')');
			return builder.toString();
		} else {
			return query;
		}
	}

	private void fillDeleted(TransactionNotice notice, Set<K> deletedObjects) {
		for (OmeaObjectId object : notice.getDeletedObjects()) {
			if (!pool.getId().equals(object.getPool().getId())
					&& (contentPool == null || !contentPool.getId().equals(object.getPool().getId()))) continue;
			deletedObjects.add(((SimplePool.Id) object).getKey());
		}
	}

	private Set<K> filterExistingElementsToRead(TransactionNotice notice) {
		Set<K> objectsToRead = new TreeSet<K>();

		for (OmeaObjectId object : notice.getCreatedObjects()) {
			if (!pool.getId().equals(object.getPool().getId())
					&& (contentPool == null || !contentPool.getId().equals(object.getPool().getId()))) continue;
			objectsToRead.add(((SimplePool.Id) object).getKey());
		}

		for (OmeaObjectId object : notice.getChangedObjects()) {
			if (!pool.getId().equals(object.getPool().getId())
					&& (contentPool == null || !contentPool.getId().equals(object.getPool().getId()))) continue;
			objectsToRead.add(((SimplePool.Id) object).getKey());
		}
		return objectsToRead;
	}

	public String getTableId() {
		return tableId;
	}

	public String getTableName() {
		return tableName;
	}
}
