/*
 * Reads and writes MIME type records between P_MIME_TYPES and the portal structure's mime-type
 * map, keyed by a Long ID. Deleted IDs come from the delta, and each inserted or changed type is
 * written as a single row through the inherited helpers.
 */
package palio.designer.portal;

import java.util.Set;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.services.designer.PalioMetaData;

import pl.com.torn.evvotix.portal.PalioMimeType;
import pl.com.torn.evvotix.portal.PortalStructureData;
import pl.com.torn.evvotix.portal.PortalStructureDeltaData;

import torn.omea.framework.core.OmeaObjectId;

class PortalServiceDatabaseMimeTypes extends PortalServiceDatabaseAbstractHandler<Long, PalioMimeType> {
	PortalServiceDatabaseMimeTypes() {
		super(PalioMetaData.mimeTypes(), null, "mime-types", "P_MIME_TYPES", "ID");
	}

	protected void selectFromDatabase(Instance instance, final PortalStructureData structure, Set<Long> ids) throws PalioException {
		helper_selectFromDatabase(instance, "select ID, NAME, VALUE from P_MIME_TYPES", ids, new SQLConnectable.QueryReader() {
			public void read(Object[] row) throws PalioException {
				// Values are read in select order: ID is both the map key and the type's id, then
				// NAME and VALUE follow.
				structure.getMimeTypes().put((Long) row[0], new PalioMimeType((Long) row[0], (String) row[1], (String) row[2]));
			}
		});
	}

	@Override
	protected Set<Long> getDeletedElements(PortalStructureDeltaData structure) {
		return structure.getDeletedMimeTypes();
	}

	@Override
	void insertUpdateToDatabase(Instance instance, PortalStructureData currentStructure, PortalStructureDeltaData deltaStructure, Set<OmeaObjectId> inserted, Set<OmeaObjectId> updated) throws PalioException {
		helper_insertUpdateToDatabase(instance, currentStructure.getMimeTypes(), deltaStructure.getMimeTypes(), inserted, updated);
	}

	@Override
	protected boolean helper_insertUpdateToDatabaseRow(Instance instance, PalioMimeType mimeType, boolean updating) throws PalioException {
		// Insert and update take their parameters in the same order, with ID last, so one write
		// call with name, value and id serves both.
		String query = updating ?
					"update P_MIME_TYPES set NAME = ?, VALUE = ? where ID = ?" :
					"insert into P_MIME_TYPES (NAME, VALUE, ID) values (?,?,?)";

		instance.getPalioConnector().write(query, mimeType.getName(), mimeType.getValue(), mimeType.getId());
		// Always false, since no content write follows the row write.
		return false;
	}
}
