/*
 * Maps global portal parameters between the P_GLOBAL_PARAMS table and the portal structure, keyed
 * by the NAME string. Rows are read into the structure's global-param map, and deleted names come
 * from the delta. Inserted or changed params are written back one row at a time through the
 * inherited helpers.
 */
package palio.designer.portal;

import java.util.Set;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.services.designer.PalioMetaData;

import pl.com.torn.evvotix.portal.PalioGlobalParam;
import pl.com.torn.evvotix.portal.PortalStructureData;
import pl.com.torn.evvotix.portal.PortalStructureDeltaData;

import torn.omea.framework.core.OmeaObjectId;

class PortalServiceDatabaseGlobals extends PortalServiceDatabaseAbstractHandler<String, PalioGlobalParam> {
	PortalServiceDatabaseGlobals() {
		// Passes the globals metadata, two nulls, the table and NAME as its key column, which the
		// update statement below also matches on.
		super(PalioMetaData.globals(), null, null, "P_GLOBAL_PARAMS", "NAME");
	}

	protected void selectFromDatabase(Instance instance, final PortalStructureData structure, Set<String> ids) throws PalioException {
		helper_selectFromDatabase(instance, "select NAME, DEFAULT_VALUE, VALUE, DESCRIPTION from P_GLOBAL_PARAMS", ids, new SQLConnectable.QueryReader() {
			public void read(Object[] row) throws PalioException {
				// Values are read by position in the select list: NAME is both the map key and the
				// param's id, then DEFAULT_VALUE, VALUE and DESCRIPTION follow.
				structure.getGlobalParams().put((String) row[0], new PalioGlobalParam((String) row[0], (String) row[1], (String) row[2], (String) row[3]));
			}
		});
	}

	protected Set<String> getDeletedElements(PortalStructureDeltaData structure) {
		return structure.getDeletedGlobalParams();
	}

	void insertUpdateToDatabase(Instance instance, PortalStructureData currentStructure, PortalStructureDeltaData deltaStructure, Set<OmeaObjectId> inserted, Set<OmeaObjectId> updated) throws PalioException {
		helper_insertUpdateToDatabase(instance, currentStructure.getGlobalParams(), deltaStructure.getGlobalParams(), inserted, updated);
	}

	@Override
	protected boolean helper_insertUpdateToDatabaseRow(Instance instance, PalioGlobalParam globalParam, boolean updating) throws PalioException {
		// Both statements bind their parameters in the same order, with NAME last, so one write
		// call serves insert and update alike.
		String query = updating ?
					"update P_GLOBAL_PARAMS set DEFAULT_VALUE = ?, VALUE = ?, DESCRIPTION = ? where NAME = ?" :
					"insert into P_GLOBAL_PARAMS (DEFAULT_VALUE, VALUE, DESCRIPTION, NAME) values (?,?,?,?)";

		instance.getPalioConnector().write(query, globalParam.getDefaultValue(), globalParam.getValue(), globalParam.getDescription(), globalParam.getId());
		// Always false, because no second write follows the row write, unlike media where true
		// marks a CONTENT write.
		return false;
	}
}
