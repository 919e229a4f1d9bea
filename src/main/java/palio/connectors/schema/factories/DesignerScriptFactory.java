/*
 * Declares the designer tables for the automatic script machinery and moves old history rows
 * during an upgrade. createSchema builds a DesignerSchema. Its constructor adds the patch, user,
 * role, user-type, history and version tables in dependency order and then calls updateReferences.
 * The target version passed in decides the width of OBJECT_ID and whether the revision table and
 * its history columns exist. insertContent runs separately against a live connector: for databases
 * older than 70330 it merges each content pool of DS_HISTORY into its main pool.
 */
package palio.connectors.schema.factories;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SchemaUpdateHints;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumn;
import palio.connectors.schema.TableColumnDataType;

public final class DesignerScriptFactory extends AutomaticScriptFactory
{
    protected SchemaUpdateHints createUpdateHints(final int fromVersion)
    {
        return null;
    }

    /**
     * Both migrations run only when the upgrade starts below 70330, so a database already at or
     * past that version keeps its DS_HISTORY rows as they are.
     */
    public void insertContent(final SQLConnector connector, final int fromVersion) throws PalioException
    {
        if (fromVersion < 70330)
        {
            // The two calls touch separate pairs of pools, so running "objects" before "media"
            // does not change either result.
            this.migrateFromContent(connector, "objects", "object tags");
            this.migrateFromContent(connector, "media", "media contents");
        }
    }

    /**
     * Merges a content pool into its main pool in two statements, deletion first. Example: an
     * "object tags" row that has the same OPERATION_DATE and OBJECT_ID as an "objects" row is
     * deleted. A lone "object tags" row survives and is relabelled "objects".
     */
    private void migrateFromContent(final SQLConnector connector, final String mainPool, final String contentPool) throws PalioException
    {
        // One array binds both statements. In the delete it fills MAIN.OBJECT_POOL and then
        // CONTENT.OBJECT_POOL; in the update it fills the new pool value and then the old one.
        Object[] params = new Object[]{mainPool, contentPool};

        // Remove content entries recorded at the same time as their main object entries
        connector.write("delete from DS_HISTORY where ID in ("
                        + "select CONTENT.ID from DS_HISTORY CONTENT"
                        + " join DS_HISTORY MAIN on MAIN.OPERATION_DATE = CONTENT.OPERATION_DATE and MAIN.OBJECT_ID = CONTENT.OBJECT_ID"
                        + " where MAIN.OBJECT_POOL = ? and CONTENT.OBJECT_POOL = ?)", params);

        // This has to follow the delete, because once the rows are relabelled the self-join can no
        // longer tell content rows from main rows, and the duplicates would stay.
        connector.write("update DS_HISTORY set OBJECT_POOL = ? where OBJECT_POOL = ?", params);
    }

    protected DatabaseSchema createSchema(final boolean utf8DB, final int toVersion)
    {
        return this.new DesignerSchema(utf8DB, toVersion);
    }

    /**
     * The constructor builds the whole table set, and it stores version before adding any table
     * because dsHistory reads it.
     */
    private class DesignerSchema extends DatabaseSchema
    {
        /**
         * Target schema version; of the table builders, only dsHistory reads it.
         */
        private final int version;

        private DesignerSchema(final boolean utf8DB, final int version)
        {
            this.version = version;

            // Each table referenced by name comes before the tables pointing at it: DS_PATCHES
            // before DS_USERS (CURRENT_PATCH_ID), DS_USERS before roles, user types and history,
            // and DS_VERSIONS before DS_VERSION_FILES.
            dsPatches(utf8DB);
            dsUsers(utf8DB);
            dsRoles();
            dsUsersTypes();
            dsHistory(utf8DB);
            dsVersions(utf8DB);
            dsVersionFiles();

            // Called last, once every table and foreign column above has been declared.
            this.updateReferences();
        }

        private void dsVersionFiles()
        {
            final Table table = this.createTableAndSequence("DS_VERSION_FILES");

            table.addPrimaryColumn("ID", TableColumnDataType.n(6), "DsVerFil_Id_PK");
            table.addForeignColumn("VERSION_ID", TableColumnDataType.n(6), "DsVerFil_Ver_FK", "DS_VERSIONS", "ID", true, false);
            table.addForeignColumn("DIFF_VERSION_ID", TableColumnDataType.n(6), "DsVerFil_DifVer_FK", "DS_VERSIONS", "ID", false, false);
            table.addColumn("CREATE_DATE", TableColumnDataType.d(), true, null);
            table.addColumn("CONTENT", TableColumnDataType.blob(), false, null);
        }

        private void dsVersions(final boolean utf8DB)
        {
            final Table table = this.createTableAndSequence("DS_VERSIONS");

            table.addPrimaryColumn("ID", TableColumnDataType.n(6), "DsVer_Id_PK");
            table.addParentColumn("PARENT_ID", TableColumnDataType.n(6), "DsVer_ParId_FK");
            table.addColumn("CREATE_DATE", TableColumnDataType.d(), true, null);
            // Text widths grow on UTF-8 databases, here from 30 to 50 characters; the other utf8DB
            // choices follow the same pattern.
            table.addColumn("NAME", TableColumnDataType.v(utf8DB ? 50 : 30), true, null);
            table.addColumn("DESCRIPTION", TableColumnDataType.v(utf8DB ? 250 : 200), false, null);
        }

        private void dsHistory(final boolean utf8DB)
        {
            final Table history = this.createTableAndSequence("DS_HISTORY");

            history.addPrimaryColumn("ID", TableColumnDataType.n(12), "DsHis_Id_PK");
            history.addForeignColumn("PATCH_ID", TableColumnDataType.n(8), "DsHis_PatId_FK", "DS_PATCHES", "ID", false, false);
            history.addForeignColumn("USER_ID", TableColumnDataType.n(8), "DsHis_UseId_FK", "DS_USERS", "ID", false, false);
            history.addColumn("OPERATION_TYPE", TableColumnDataType.c(1), true, null);
            // OPERATION_DATE, OBJECT_POOL and OBJECT_ID each get their own index; the pool
            // migration in insertContent joins and filters on these same three columns.
            history.addColumn("OPERATION_DATE", TableColumnDataType.d(), true, null).setIndexName("DsHis_OpeDat_IND");
            history.addColumn("OBJECT_POOL", TableColumnDataType.v(20), true, null).setIndexName("DsHis_OpePoo_IND");
            // Width depends on the target version. For example, 70300 gives v(256), while 70200
            // gives v(75) on a UTF-8 database and v(50) otherwise.
            history.addColumn("OBJECT_ID", this.version >= 70236 ? TableColumnDataType.v(256) : TableColumnDataType.v(utf8DB ? 75 : 50), true, null).setIndexName("DsHis_OpeId_IND");

            // From 70320 the schema also has DS_REVISIONS and five more history columns, one of
            // which links each history row to a revision.
            if (this.version >= 70320)
            {
                final Table revisions = this.createTableAndSequence("DS_REVISIONS");

                revisions.addPrimaryColumn("ID", TableColumnDataType.n(6), "DsRev_Id_PK");
                revisions.addForeignColumn("USER_ID", TableColumnDataType.n(8), "DsRev_UseId_FK", "DS_USERS", "ID", true, false);
                revisions.addColumn("CREATE_DATE", TableColumnDataType.d(), true, null);
                revisions.addColumn("DESCRIPTION", TableColumnDataType.v(3500), true, null);

                history.addColumn("OBJECT_CODE", TableColumnDataType.v(256), false, null);
                history.addColumn("OBJECT_PARENT_ID", TableColumnDataType.n(6), false, null);
                history.addColumn("OBJECT_PROPERTIES", TableColumnDataType.clob(), false, NO_DEFAULT);
                history.addColumn("OBJECT_CONTENT", TableColumnDataType.blob(), false, NO_DEFAULT);
                // Points at the revisions Table object itself, rather than a table name, because
                // that table is created a few lines above.
                history.addForeignColumn("REVISION_ID", TableColumnDataType.n(6), "DsHis_RevId_FK", revisions, false, false);
            }
        }

        private void dsUsersTypes()
        {
            // Uses createTable without a sequence, because rows are identified by the pair of
            // foreign columns rather than by a generated ID.
            final Table table = this.createTable("DS_USERS_TYPES");

            final TableColumn dsUserId = table.addForeignColumn("DS_USER_ID", TableColumnDataType.n(8), "DsUseTyp_DsUse_FK", "DS_USERS", "ID", true, true);
            final TableColumn pTreeTypeId = table.addForeignColumn("P_TREE_TYPE_ID", TableColumnDataType.n(6), "DsUseTyp_TreTyp_FK", "P_TREE_TYPES", "ID", true, true);

            // The two foreign columns together form the primary key, so a user can be linked to a
            // given tree type only once.
            table.setPrimaryMultiKey("DsUseTyp_DU_PTT_PK", dsUserId, pTreeTypeId);
        }

        private void dsRoles()
        {
            final Table table = this.createTableAndSequence("DS_ROLES");

            table.addPrimaryColumn("ID", TableColumnDataType.n(8), "DsRol_Id_PK");
            table.addForeignColumn("DS_USER_ID", TableColumnDataType.n(8), "DsRol_DsUseId_FK", "DS_USERS", "ID", true, false);
            table.addColumn("SYSTEM_ID", TableColumnDataType.v(20), true, null);
        }

        private void dsUsers(final boolean utf8DB)
        {
            final Table table = this.createTableAndSequence("DS_USERS");

            table.addPrimaryColumn("ID", TableColumnDataType.n(8), "DsUse_Id_PK");
            table.addColumn("CREATE_DATE", TableColumnDataType.d(), true, null);
            table.addColumn("DELETE_DATE", TableColumnDataType.d(), false, null);
            table.addColumn("LOCKED", TableColumnDataType.b(), false, null);
            table.addForeignColumn("CURRENT_PATCH_ID", TableColumnDataType.n(8), "DsUse_PatId_FK", "DS_PATCHES", "ID", false, false);
            table.addColumn("LAST_NAME", TableColumnDataType.v(utf8DB ? 90 : 60), false, null);
            table.addColumn("FIRST_NAME", TableColumnDataType.v(utf8DB ? 60 : 30), false, null);
            // The unique constraint stops two users from sharing a login.
            table.addUniqueColumn("LOGIN", TableColumnDataType.v(30), "DsUse_Log_U");
            table.addColumn("PASSWORD", TableColumnDataType.r(32), false, null);
            table.addColumn("DESCRIPTION", TableColumnDataType.v(3500), false, null);
        }

        private void dsPatches(final boolean utf8DB)
        {
            final Table table = this.createTableAndSequence("DS_PATCHES");

            table.addPrimaryColumn("ID", TableColumnDataType.n(8), "DsPat_Id_PK");
            table.addParentColumn("PARENT_ID", TableColumnDataType.n(8), "DsPat_ParId_FK");
            table.addColumn("START_DATE", TableColumnDataType.d(), true, null);
            table.addColumn("END_DATE", TableColumnDataType.d(), false, null);
            table.addColumn("NAME", TableColumnDataType.v(utf8DB ? 125 : 100), false, null);
            table.addColumn("DESCRIPTION", TableColumnDataType.v(3500), false, null);
            table.addColumn("CONTENT", TableColumnDataType.blob(), false, null);
        }
    }
}
