/*
 * Reads folder rows of P_TREE_TYPES into the folder map of a portal structure and writes changed
 * folders back. Reading goes through the base class helper, which adds an ID filter when ids are
 * given, and deletions use the structure's deleted folder set. Saving orders the writes so that a
 * folder is written only after its parent is in the current structure or was saved earlier in the
 * same call. No content pool is passed, so saving records only each folder's own pool id.
 */
package palio.designer.portal;

import java.util.HashSet;
import java.util.Set;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.services.designer.PalioMetaData;

import pl.com.torn.evvotix.portal.PalioFolder;
import pl.com.torn.evvotix.portal.PortalStructureData;
import pl.com.torn.evvotix.portal.PortalStructureDeltaData;

import torn.omea.framework.core.OmeaObjectId;

class PortalServiceDatabaseFoldersHandler extends PortalServiceDatabaseAbstractHandler<Long, PalioFolder> {
	PortalServiceDatabaseFoldersHandler() {
		super(PalioMetaData.types(), null, "folders", "P_TREE_TYPES", "ID");
	}

	protected void selectFromDatabase(Instance instance, final PortalStructureData structure, Set<Long> ids) throws PalioException {
		helper_selectFromDatabase(instance, "select ID, PARENT_ID, CODE, NAME, DESCRIPTION from P_TREE_TYPES", ids, new SQLConnectable.QueryReader() {
			public void read(Object[] row) throws PalioException {
				// Row positions follow the column order of the select above.
				structure.getFolders().put((Long) row[0], new PalioFolder((Long) row[0], (Long) row[1], (String) row[2], (String) row[3], (String) row[4]));
			}
		});
	}

	protected Set<Long> getDeletedElements(PortalStructureDeltaData structure) {
		return structure.getDeletedFolders();
	}

	void insertUpdateToDatabase(Instance instance, PortalStructureData currentStructure, PortalStructureDeltaData deltaStructure, Set<OmeaObjectId> inserted, Set<OmeaObjectId> updated) throws PalioException {
		Set<PalioFolder> foldersToSave = new HashSet<PalioFolder>(deltaStructure.getFolders().values());
		Set<Long> savedIds = new HashSet<Long>();
		// Each pass writes one folder whose parent is known, then restarts the scan. For example,
		// if new folders 7 (parent 5) and 5 (no parent) are met in that order, 7 is skipped, 5 is
		// saved, and the next pass saves 7.
		next_folder: while (!foldersToSave.isEmpty()) {
			for (PalioFolder folder : foldersToSave) {
				if (folder.getParentId() == null || (currentStructure.getFolders().containsKey(folder.getParentId())) || savedIds.contains(folder.getParentId())) {
					// Insert or update is chosen by the folder's presence in the current
					// structure, not in the delta.
					boolean updating = currentStructure.getFolders().containsKey(folder.getId());
					String query = updating ?
								"update P_TREE_TYPES set PARENT_ID = ?, CODE= ?, NAME = ?, DESCRIPTION = ? where ID = ?" :
								"insert into P_TREE_TYPES (PARENT_ID, CODE, NAME, DESCRIPTION, ID) values (?,?,?,?,?)";

					instance.getPalioConnector().write(query, folder.getParentId(), folder.getCode(), folder.getName(), folder.getDescription(), folder.getId());
					(updating ? updated : inserted).add(pool.getObjectId(folder.getId()));
					savedIds.add(folder.getId());
					// Removing while iterating works only because the labeled continue leaves this
					// iterator at once.
					foldersToSave.remove(folder);
					continue next_folder;
				}
			}

			// no remaining folder has a known parent
			throw new PalioException("There is no such parent folder id = "+foldersToSave.iterator().next().getParentId());
		}
	}
}
