/*
 * Moves rows of P_OBJECTS to PalioObject entries in a portal structure and back, relying on the
 * base class's shared insert and update loop. Objects belong to the objects pool and their TAG
 * content to the objectTags content pool. Saving an object with content therefore also marks its
 * content pool id as updated. Reading never selects TAG, so loaded objects carry null content.
 * Before each write, the timestamps are rebuilt: the creation date is kept from the current
 * element and the last-updated date is set to now.
 */
package palio.designer.portal;

import java.util.Date;
import java.util.Set;

import palio.Instance;
import palio.PalioException;
import palio.Utils;
import palio.connectors.SQLConnectable;
import palio.services.designer.PalioMetaData;

import pl.com.torn.evvotix.portal.PalioObject;
import pl.com.torn.evvotix.portal.PortalStructureData;
import pl.com.torn.evvotix.portal.PortalStructureDeltaData;

import torn.omea.framework.core.OmeaObjectId;

class PortalServiceDatabaseObjectsHandler extends PortalServiceDatabaseAbstractHandler<Long, PalioObject> {
	PortalServiceDatabaseObjectsHandler() {
		super(PalioMetaData.objects(), PalioMetaData.objectTags(), "objects", "P_OBJECTS", "ID");
	}

	protected void selectFromDatabase(Instance instance, final PortalStructureData structure, Set<Long> ids) throws PalioException {
		helper_selectFromDatabase(instance, "select ID, P_TREE_TYPE_ID, CODE, NAME, DESCRIPTION, COMPRESSION, TYPE_ID, COMPATIBLE, CREATED, LAST_UPDATED from P_OBJECTS", ids, new SQLConnectable.QueryReader() {
			public void read(Object[] row) throws PalioException {
				// COMPRESSION is read as a string and converted with Utils.getBoolean. Content is
				// null because TAG is not selected.
				structure.getObjects().put((Long) row[0], new PalioObject((Long) row[0], (Long) row[1], (String) row[2], (String) row[3],
						(String) row[4], Utils.getBoolean((String)row[5]), (Long) row[6], null, (Long) row[7], (Date) row[8], (Date) row[9]));
			}
		});
	}

	protected Set<Long> getDeletedElements(PortalStructureDeltaData structure) {
		return structure.getDeletedObjects();
	}

	void insertUpdateToDatabase(Instance instance, PortalStructureData currentStructure, PortalStructureDeltaData deltaStructure, Set<OmeaObjectId> inserted, Set<OmeaObjectId> updated) throws PalioException {
		helper_insertUpdateToDatabase(instance, currentStructure.getObjects(), deltaStructure.getObjects(), inserted, updated);
	}

	@Override
	protected PalioObject updateTimestamps(PalioObject delta, PalioObject current) {
		// One Date serves both fields, so a newly inserted object gets equal CREATED and
		// LAST_UPDATED values. A new instance is always returned, so the base loop always replaces
		// the delta map entry.
		Date now = new Date();
		return new PalioObject(delta.getId(), delta.getParentId(), delta.getCode(), delta.getName(), delta.getDescription(),
							  delta.isCompression(), delta.getTypeId(), delta.getContent(), delta.getCompatible(), current != null ? current.getCreated() : now, now);
	}

	@Override
	protected boolean helper_insertUpdateToDatabaseRow(Instance instance, PalioObject object, boolean updating) throws PalioException {
		// Both statements take their parameters in the same order with ID last, so one argument
		// list serves both.
		String query = updating ?
					"update P_OBJECTS set P_TREE_TYPE_ID = ?, CODE= ?, NAME = ?, DESCRIPTION = ?, COMPRESSION = ?, TYPE_ID = ?, COMPATIBLE = ?, CREATED = ?, LAST_UPDATED = ? where ID = ?" :
					"insert into P_OBJECTS (P_TREE_TYPE_ID, CODE, NAME, DESCRIPTION, COMPRESSION, TYPE_ID, COMPATIBLE, CREATED, LAST_UPDATED," +
					" ID) values (?,?,?,?,?,?,?,?,?,?)";

		instance.getPalioConnector().write(query, object.getParentId(), object.getCode(), object.getName(), object.getDescription(),
										   Utils.setBoolean(object.isCompression()), Long.valueOf(object.getTypeId()), object.getCompatible(), object.getCreated(), object.getLastUpdated(),
										   object.getId());

		// Content is written by a separate statement only when present. Returning true makes the
		// base loop add the content pool id to the updated set, even for newly inserted objects.
		if (object.getContent() != null) {
			instance.getPalioConnector().write("update P_OBJECTS set TAG = ? where ID = ?", object.getContent(), object.getId());
			return true;
		}
		return false;
	}
}
