/*
 * Maps the P_PRIVS table onto the structure's privileges map, keyed by ID, by plugging
 * table-specific pieces into PortalServiceDatabaseAbstractHandler. It supplies the select query
 * with its row mapping, the delta's set of deleted privilege ids, and a single row writer that
 * serves both insert and update. The generic helpers inherited from the base class drive the
 * actual iteration.
 */
package palio.designer.portal;

import java.util.Set;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.services.designer.PalioMetaData;

import pl.com.torn.evvotix.portal.PalioPriv;
import pl.com.torn.evvotix.portal.PortalStructureData;
import pl.com.torn.evvotix.portal.PortalStructureDeltaData;

import torn.omea.framework.core.OmeaObjectId;

class PortalServiceDatabasePrivsHandler extends PortalServiceDatabaseAbstractHandler<Long, PalioPriv> {

    PortalServiceDatabasePrivsHandler() {
        // Passes the privileges metadata pool, null, the name "privs", table "P_PRIVS" and key
        // column "ID" to the base handler.
        super(PalioMetaData.privs(), null, "privs", "P_PRIVS", "ID");
    }

    @Override
    protected void selectFromDatabase(Instance instance, final PortalStructureData structure, Set<Long> ids) throws PalioException {
        // The ids set is handed unchanged to the base helper. The select's column order must match
        // the row indexes used in read.
        helper_selectFromDatabase(instance, "select ID, P_TREE_TYPE_ID, CODE, NAME, DESCRIPTION from P_PRIVS", ids, new SQLConnectable.QueryReader() {
            @Override
            public void read(Object[] row) throws PalioException {
                // Because the map is keyed by ID, a repeated ID replaces the earlier entry.
                // P_TREE_TYPE_ID goes into the second constructor argument, which the writer reads
                // back through getParentId.
                structure.getPrivs().put((Long)row[0], new PalioPriv((Long)row[0], (Long)row[1],  (String)row[2], (String)row[3], (String)row[4]));
            }
        });
    }

    @Override
    protected Set<Long> getDeletedElements(PortalStructureDeltaData delta) {
        return delta.getDeletedPrivs();
    }

    @Override
    void insertUpdateToDatabase(Instance instance, PortalStructureData currentStructure, PortalStructureDeltaData deltaStructure, Set<OmeaObjectId> inserted, Set<OmeaObjectId> updated) throws PalioException {
        helper_insertUpdateToDatabase(instance, currentStructure.getPrivs(), deltaStructure.getPrivs(), inserted, updated);
    }

    @Override
    protected boolean helper_insertUpdateToDatabaseRow(Instance instance, PalioPriv priv, boolean updating) throws PalioException {
        // Both statements take their parameters in the same order, with ID last, so the one array
        // below serves either branch.
        String query = updating ? "update P_PRIVS set P_TREE_TYPE_ID = ?, CODE= ?, NAME = ?, DESCRIPTION = ? where ID = ?" :
                "insert into P_PRIVS (P_TREE_TYPE_ID, CODE, NAME, DESCRIPTION, ID) values (?,?,?,?,?)";
        instance.getPalioConnector().write(query,
            new Object[] {priv.getParentId(), priv.getCode(), priv.getName(), priv.getDescription(), priv.getId()} );
        // Returns false in both the insert and the update case.
        return false;
    }
}
