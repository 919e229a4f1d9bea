/*
 * Reads P_MEDIA rows into the structure's media map and writes media changes back, using the
 * shared select, delta and delete logic of the base handler. Each saved media element first gets a
 * fresh LAST_UPDATED, then its row is inserted or updated, with CONTENT written separately.
 */
package palio.designer.portal;

import java.util.Date;
import java.util.Set;

import palio.Instance;
import palio.PalioException;
import palio.Utils;
import palio.connectors.SQLConnectable;
import palio.services.designer.PalioMetaData;

import pl.com.torn.evvotix.portal.PalioMedia;
import pl.com.torn.evvotix.portal.PortalStructureData;
import pl.com.torn.evvotix.portal.PortalStructureDeltaData;

import torn.omea.framework.core.OmeaObjectId;

class PortalServiceDatabaseMediaHandler extends PortalServiceDatabaseAbstractHandler<Long, PalioMedia> {
	PortalServiceDatabaseMediaHandler() {
		// Media ids are Long, so the base where-clause lists them without quotes.
		super(PalioMetaData.media(), PalioMetaData.mediaContents(), "media", "P_MEDIA", "ID");
	}

	@Override
	protected void selectFromDatabase(Instance instance, final PortalStructureData structure, Set<Long> ids) throws PalioException {
		helper_selectFromDatabase(instance, "select ID, P_TREE_TYPE_ID, CODE, NAME, DESCRIPTION, P_MIME_TYPE_ID, FILE_NAME, LAST_UPDATED, DOC_SIZE, NO_CHECKSUM from P_MEDIA", ids, new SQLConnectable.QueryReader() {
			public void read(Object[] row) throws PalioException {
				// Columns are read by position in the select list. Content is passed as null
				// because CONTENT is not selected, and NO_CHECKSUM is turned into a boolean by
				// Utils.getBoolean.
				structure.getMedia().put((Long) row[0], new PalioMedia((Long) row[0], (Long) row[1], (String) row[2], (String) row[3],
						(String) row[4], (Long) row[5], (String) row[6], (Date) row[7], (Long) row[8], Utils.getBoolean((String)row[9]), null));
			}
		});
	}

	@Override
	protected Set<Long> getDeletedElements(PortalStructureDeltaData structure) {
		return structure.getDeletedMedia();
	}

	@Override
	void insertUpdateToDatabase(Instance instance, PortalStructureData currentStructure, PortalStructureDeltaData deltaStructure, Set<OmeaObjectId> inserted, Set<OmeaObjectId> updated) throws PalioException {
		helper_insertUpdateToDatabase(instance, currentStructure.getMedia(), deltaStructure.getMedia(), inserted, updated);
	}

	@Override
	protected PalioMedia updateTimestamps(PalioMedia delta, PalioMedia current) {
		Date now = new Date();
		// A new object is built on every call, whatever current is, so the base loop always
		// replaces the delta map entry with one stamped with the present time.
		return new PalioMedia(delta.getId(), delta.getParentId(), delta.getCode(), delta.getName(), delta.getDescription(),
							  delta.getMimeTypeId(), delta.getFileName(), now, delta.getDocSize(), delta.isNoChecksum(), delta.getContent());
	}

	@Override
	protected boolean helper_insertUpdateToDatabaseRow(Instance instance, PalioMedia object, boolean updating) throws PalioException {
		String query = updating ?
					"update P_MEDIA set P_TREE_TYPE_ID = ?, CODE= ?, NAME = ?, DESCRIPTION = ?, P_MIME_TYPE_ID = ?, "+
					"FILE_NAME = ?, LAST_UPDATED = ?, DOC_SIZE = ?, NO_CHECKSUM = ? where ID = ?" :
					"insert into P_MEDIA (P_TREE_TYPE_ID, CODE, NAME, DESCRIPTION, P_MIME_TYPE_ID, FILE_NAME, LAST_UPDATED, DOC_SIZE," +
					" NO_CHECKSUM, ID) values (?,?,?,?,?,?,?,?,?,?)";

		// Both statements bind the same columns in the same order, with ID last, so one argument
		// list serves insert and update.
		instance.getPalioConnector().write(query, object.getParentId(), object.getCode(), object.getName(), object.getDescription(),
										   object.getMimeTypeId(), object.getFileName(), object.getLastUpdated(), object.getDocSize(),
					Utils.setBoolean(object.isNoChecksum()), object.getId());

		// Returning true makes the base loop also add the content pool id to the updated set.
		if (object.getContent() != null) {
			instance.getPalioConnector().write("update P_MEDIA set CONTENT = ? where ID = ?", object.getContent(), object.getId());
			return true;
		}
		return false;
	}
}
