/*
 * Maps portal pages between the P_PAGES table and the in-memory portal structure by supplying
 * page-specific SQL and row mapping to the generic handler base class. Reads fill the structure's
 * page map, keyed by ID. Writes take pages from a delta structure, stamp their timestamps against
 * the current copy, and issue one insert or update per page. Deleted pages come from the delta's
 * own set.
 */
package palio.designer.portal;

import java.util.Date;
import java.util.Set;

import palio.Instance;
import palio.PalioException;
import palio.Utils;
import palio.connectors.SQLConnectable;
import palio.services.designer.PalioMetaData;

import pl.com.torn.evvotix.portal.PalioPage;
import pl.com.torn.evvotix.portal.PortalStructureData;
import pl.com.torn.evvotix.portal.PortalStructureDeltaData;

import torn.omea.framework.core.OmeaObjectId;

class PortalServiceDatabasePagesHandler extends PortalServiceDatabaseAbstractHandler<Long, PalioPage>  {

    PortalServiceDatabasePagesHandler() {
        // Binds this handler to the page metadata, the P_PAGES table and its ID key column.
        super(PalioMetaData.pages(), null, "pages", "P_PAGES", "ID");
    }

    @Override
    protected void selectFromDatabase(Instance instance, final PortalStructureData structure, Set<Long> ids) throws PalioException {
        helper_selectFromDatabase(instance, "select ID, P_TREE_TYPE_ID, CODE, NAME, P_OBJECT_ID_BODY, P_OBJECT_ID_HEADER, P_MIME_TYPE_ID, " +
                "IS_PROTECTED, NO_CHECKSUM, IS_BINARY, REQ_UNIQUE_ID, LANG_CATEGORY_CODE, CREATED, LAST_UPDATED from P_PAGES", ids, new SQLConnectable.QueryReader() {
            @Override
            public void read(Object[] row) throws PalioException {
                // Column positions follow the select list. Indexes 7 to 11 are flag columns stored
                // as strings and turned into booleans, and 12 and 13 are the two timestamps. A
                // later row with the same ID replaces the earlier one in the map.
                structure.getPages().put((Long)row[0],
                        new PalioPage((Long)row[0], (Long)row[1], (String)row[2], (String)row[3], (Long)row[4], (Long)row[5], (Long)row[6],
                            Utils.getBoolean((String)row[7]), Utils.getBoolean((String)row[8]), Utils.getBoolean((String)row[9]),
                            Utils.getBoolean((String)row[10]), Utils.getBoolean((String)row[11]), (Date)row[12], (Date)row[13]));
            }
        });
    }

    @Override
    protected Set<Long> getDeletedElements(PortalStructureDeltaData delta) {
        return delta.getDeletedPages();
    }

    @Override
    void insertUpdateToDatabase(Instance instance, PortalStructureData currentStructure, PortalStructureDeltaData deltaStructure, Set<OmeaObjectId> inserted, Set<OmeaObjectId> updated) throws PalioException {
        helper_insertUpdateToDatabase(instance, currentStructure.getPages(), deltaStructure.getPages(), inserted, updated);
    }

    @Override
    protected PalioPage updateTimestamps(PalioPage delta, PalioPage current) {
        Date now = new Date();
        // Copies every field from the delta but keeps the creation time of an existing page. A new
        // page (current null) gets now for both timestamps. For example, a page created at T0 and
        // edited now keeps T0 as CREATED and gets now as LAST_UPDATED.
        return new PalioPage(delta.getId(), delta.getParentId(), delta.getCode(), delta.getName(), delta.getBodyId(), delta.getHeaderId(),
                delta.getMimeTypeId(), delta.isProtection(), delta.isNoChecksum(), delta.isBinary(), delta.isRequireUniqueId(),
                delta.isLangCategoryCode(), current != null ? current.getCreated() : now, now);
    }

    @Override
    protected boolean helper_insertUpdateToDatabaseRow(Instance instance, PalioPage element, boolean updating) throws PalioException {
        // Both statements list ID last so one parameter array serves both: it fills the update's
        // where clause or the insert's final column.
        String query = updating ? "update P_PAGES set P_TREE_TYPE_ID = ?, CODE= ?, NAME = ?," +
            "P_OBJECT_ID_BODY = ?, P_OBJECT_ID_HEADER = ?," +
            "P_MIME_TYPE_ID = ?, IS_PROTECTED = ?, NO_CHECKSUM = ?, IS_BINARY = ?, REQ_UNIQUE_ID = ?, LANG_CATEGORY_CODE = ?," +
            "CREATED = ?, LAST_UPDATED = ? where ID = ?" :
            "insert into P_PAGES (P_TREE_TYPE_ID, CODE, NAME, P_OBJECT_ID_BODY, P_OBJECT_ID_HEADER, P_MIME_TYPE_ID," +
            "IS_PROTECTED, NO_CHECKSUM, IS_BINARY, REQ_UNIQUE_ID, LANG_CATEGORY_CODE, CREATED, LAST_UPDATED, ID) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        // Parameter order must match the column order of both statements. The booleans are
        // converted back with Utils.setBoolean to the same string form that selectFromDatabase
        // reads.
        instance.getPalioConnector().write(query, new Object[]{element.getParentId(), element.getCode(), element.getName(),
            element.getBodyId(), element.getHeaderId(),
            element.getMimeTypeId(),
            Utils.setBoolean(element.isProtection()), Utils.setBoolean(element.isNoChecksum()), Utils.setBoolean(element.isBinary()),
            Utils.setBoolean(element.isRequireUniqueId()), Utils.setBoolean(element.isLangCategoryCode()), element.getCreated(),
            element.getLastUpdated(), element.getId()});
        return false;
    }
}
