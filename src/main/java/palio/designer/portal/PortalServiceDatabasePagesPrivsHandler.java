/*
 * Keeps the P_PAGES_PRIVS link table, which holds page and privilege id pairs, in step with the
 * portal structure model. selectFromDatabase loads every row into the structure's page-privilege
 * set. fillDeltaStructure turns the created and deleted objects of this handler's pair pool in a
 * transaction notice into delta entries. deleteFromDatabase and insertUpdateToDatabase then write
 * those entries and add the matching pair-pool object ids to the caller's sets. Each id is built
 * from a left simple-pool id keyed by page id and a right one keyed by privilege id.
 */
package palio.designer.portal;

import java.util.Set;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.services.designer.PalioMetaData;

import pl.com.torn.evvotix.portal.PalioPagePriv;
import pl.com.torn.evvotix.portal.PortalStructureData;
import pl.com.torn.evvotix.portal.PortalStructureDeltaData;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.transaction.TransactionNotice;

class PortalServiceDatabasePagesPrivsHandler {

    /**
     * The left side of this pair pool is keyed by page id and the right side by privilege id, as
     * createElementFromOmeaObjectId and both writers assume.
     */
    private final PairPool pool = PalioMetaData.pagesPrivs();

    void selectFromDatabase(Instance instance, final PortalStructureData structure) throws PalioException {
        instance.getPalioConnector().fastRead(new SQLConnectable.QueryReader() {
            @Override
            public void read(Object[] row) throws PalioException {
                // The column order of the query, page then privilege, must match the constructor's
                // argument order.
                structure.getPagesPrivs().add(new PalioPagePriv((Long)row[0], (Long)row[1]));
            }
        }, "select P_PAGE_ID, P_PRIV_ID from P_PAGES_PRIVS");
    }

    void deleteFromDatabase(Instance instance, PortalStructureDeltaData deltaStructure, Set<OmeaObjectId> deleted) throws PalioException {
        Set<PalioPagePriv> elements = deltaStructure.getDeletedPagesPrivs();
        // Returning here matters because with no pairs the built statement would end in a bare
        // "where" and be invalid SQL.
        if (elements.isEmpty()) return;
        StringBuilder sql = new StringBuilder("delete from P_PAGES_PRIVS where ");
        // The flag puts " or " before every condition except the first, so pairs (1,2) and (3,4)
        // give "where (P_PAGE_ID = 1 and P_PRIV_ID = 2) or (P_PAGE_ID = 3 and P_PRIV_ID = 4)".
        boolean following = false;
        for (PalioPagePriv element : elements) {
            if (following) sql.append(" or ");
            sql.append("(P_PAGE_ID = ").append(element.getPageId()).append(" and P_PRIV_ID = ").append(element.getPrivId()).append(")");
            following = true;
            // Ids are added while the conditions are built, so the caller's set is filled before
            // the single delete below runs.
            deleted.add(pool.getObjectId(((SimplePool)pool.getLeftPool()).getObjectId(element.getPageId()), ((SimplePool)pool.getRightPool()).getObjectId(element.getPrivId())));
        }
        instance.getPalioConnector().write(sql.toString());
    }

    void insertUpdateToDatabase(Instance instance, PortalStructureData structure, PortalStructureDeltaData deltaStructure, Set<OmeaObjectId> inserted) throws PalioException {
        for (PalioPagePriv element : deltaStructure.getPagesPrivs()) {
            // Pairs already present in the current structure are skipped, so they are neither
            // inserted again nor reported as inserted.
            if (structure.getPagesPrivs().contains(element)) continue;
            instance.getPalioConnector().write("insert into P_PAGES_PRIVS(P_PAGE_ID, P_PRIV_ID) values (?, ?)", new Object[] {element.getPageId(), element.getPrivId()});
            inserted.add(pool.getObjectId(((SimplePool)pool.getLeftPool()).getObjectId(element.getPageId()), ((SimplePool)pool.getRightPool()).getObjectId(element.getPrivId())));
        }
    }

    boolean isPoolHandled(OmeaPool pool) {
        // Pools are matched by id rather than by reference.
        return this.pool.getId().equals(pool.getId());
    }

    void fillDeltaStructure(PortalStructureDeltaData deltaStructure, TransactionNotice notice) {
        // Deletions are collected before creations, and objects whose pool id differs from this
        // handler's pool are ignored, which makes the PairPool.Id cast safe for the remaining
        // ones.
        for (OmeaObjectId objectId : notice.getDeletedObjects()) {
            if (!pool.getId().equals(objectId.getPool().getId())) continue;
            deltaStructure.getDeletedPagesPrivs().add(createElementFromOmeaObjectId((PairPool.Id)objectId));
        }
        for (OmeaObjectId objectId : notice.getCreatedObjects()) {
            if (!pool.getId().equals(objectId.getPool().getId())) continue;
            deltaStructure.getPagesPrivs().add(createElementFromOmeaObjectId((PairPool.Id)objectId));
        }
    }

    private PalioPagePriv createElementFromOmeaObjectId(PairPool.Id id) {
        // Reverses the id construction used by the writers: the left key becomes the page id and
        // the right key the privilege id.
        return new PalioPagePriv((Long)((SimplePool.Id)id.getLeft()).getKey(),
                (Long)((SimplePool.Id)id.getRight()).getKey());
    }
}
