/*
 * Builds the table model for the core P_* tables of an instance as a DatabaseSchema and seeds
 * P_OBJECT_TYPES with the constants of PObject.Type. The class supplies the table model through
 * createSchema, update hints through createUpdateHints, and seed rows through insertContent using
 * an SQLConnector. createSchema builds a fresh PalioSchema, an inner class whose constructor adds
 * every table through helper methods in a fixed order and then calls updateReferences once. The
 * factory has no fields of its own; the only state is the schema object under construction. The
 * utf8DB flag widens name-like columns, and none of the version arguments changes the result.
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
import palio.pelements.PObject;

/**
 * Core P_* tables of an instance: folders, objects, pages, media, privileges, roles, regions, users,
 * sessions, global parameters, tasks, translations and schema files.
 * P_CONFIG is made by {@link PalioConfigScriptFactory}, the DS_* tables by {@link DesignerScriptFactory}.
 */
public final class PalioScriptFactory extends AutomaticScriptFactory
{
    /**
     * Returns a newly constructed SchemaUpdateHints on each call and sets nothing on it.
     * fromVersion is not read, so an upgrade from any version gets the same hints.
     */
    protected SchemaUpdateHints createUpdateHints(final int fromVersion)
    {
        return new SchemaUpdateHints();
    }

    /**
     * Writes one P_OBJECT_TYPES row per PObject.Type constant, keyed on ID. fromVersion is
     * ignored, so the same rows are sent whatever version the database starts from. There is no
     * try around the loop, so a PalioException from the connector ends it and the remaining types
     * are not written.
     */
    public void insertContent(final SQLConnector connector, final int fromVersion) throws PalioException
    {
        for (final PObject.Type type : PObject.Type.values())
        {
            // The ID is passed as bare text, and NAME is wrapped in single quotes here. For
            // example, a constant named X with id 3 is passed as the strings "3" and "'X'".
            this.insertOrUpdateIfExists(connector, "P_OBJECT_TYPES", "ID", type.getId().toString(), "NAME", "'" + type.name() + "'");
        }
    }

    /**
     * Ignores toVersion and returns a new model on every call, so the result depends only on
     * utf8DB.
     */
    protected DatabaseSchema createSchema(final boolean utf8DB, final int toVersion)
    {
        // PalioSchema is a non-static inner class, so it has to be created against this factory
        // instance.
        return this.new PalioSchema(utf8DB);
    }

    /**
     * A DatabaseSchema whose whole content is added by its constructor; no other members change it
     * afterwards.
     */
    private class PalioSchema extends DatabaseSchema
    {
        private PalioSchema(final boolean utf8DB)
        {
            // Every table named as a foreign-key target is created before the table that points to
            // it. P_TREE_TYPES and P_MIME_TYPES come before objects, pages and media; P_PAGES
            // comes before P_PAGES_PRIVS; P_PRIVS comes before P_PRIVS_ROLES; P_ROLES and
            // P_REGIONS come before P_USERS_ROLES_REGIONS. A new referencing table fits this
            // pattern when its helper is placed after the helpers of its targets.
            pTreeTypes(utf8DB);
            pMimeTypes();
            pObjects(utf8DB);
            pPages(utf8DB);
            pMedia(utf8DB);
            pPrivs(utf8DB);
            pRoles(utf8DB);
            pRegions(utf8DB);
            pUsers();
            pSessions();
            pGlobalParams();
            pTasks(utf8DB);
            pLangs(utf8DB);
            pSchemaFiles();
            pSequences();

            // Runs once, after all helpers have run, so every table named in an addForeignColumn
            // call already exists in this schema.
            this.updateReferences();
        }

        /**
         * P_TREE_TYPES is the target of P_TREE_TYPE_ID in objects, pages, media and privileges,
         * which is why it is the first table created.
         */
        private void pTreeTypes(final boolean utf8DB)
        {
            final Table table = this.createTableAndSequence("P_TREE_TYPES");

            table.addPrimaryColumn("ID", TableColumnDataType.n(12), "PTreTyp_Id_PK");
            // PARENT_ID is added with addParentColumn, which takes only a constraint name and no
            // target table, unlike addForeignColumn.
            table.addParentColumn("PARENT_ID", TableColumnDataType.n(12), "PTreTyp_ParId_FK");
            table.addColumn("CODE", TableColumnDataType.v(100), false, null);
            // NAME is sized 150 when utf8DB is true and 100 otherwise, the same 1.5 ratio as the
            // 375/250 columns below. CODE and DESCRIPTION keep fixed sizes either way.
            table.addColumn("NAME", TableColumnDataType.v(utf8DB ? 150 : 100), false, null);
            table.addColumn("DESCRIPTION", TableColumnDataType.v(3500), false, null);
            table.addColumn("NUMBER_FROM", TableColumnDataType.n(12), false, null);
            table.addColumn("NUMBER_COUNT", TableColumnDataType.n(12), false, null);
        }

        private void pMimeTypes()
        {
            final Table table = this.createTableAndSequence("P_MIME_TYPES");

            table.addPrimaryColumn("ID", TableColumnDataType.n(12), "PMimTyp_Id_PK");
            table.addColumn("NAME", TableColumnDataType.v(100), false, null);
            table.addColumn("VALUE", TableColumnDataType.v(100), true, null);
        }

        private void pObjects(final boolean utf8DB)
        {
            // This table uses createTable rather than createTableAndSequence. Its ID values are
            // written by insertContent from PObject.Type.getId().
            final Table types = this.createTable("P_OBJECT_TYPES");

            types.addPrimaryColumn("ID", TableColumnDataType.n(4), "PObjTyp_Id_PK");
            types.addColumn("NAME", TableColumnDataType.v(100), true, null);

            final Table table = this.createTableAndSequence("P_OBJECTS");

            table.addPrimaryColumn("ID", TableColumnDataType.n(12), "PObj_Id_PK");
            table.addForeignColumn("P_TREE_TYPE_ID", TableColumnDataType.n(12), "PObj_TreTyp_FK", "P_TREE_TYPES", "ID", false, false);
            table.addColumn("CODE", TableColumnDataType.v(100), false, null);
            // Picks 375 when utf8DB is true and 250 otherwise: 250 × 1.5 = 375.
            table.addColumn("NAME", TableColumnDataType.v(utf8DB ? 375 : 250), false, null);
            table.addColumn("TAG", TableColumnDataType.clob(), false, null);
            table.addColumn("DESCRIPTION", TableColumnDataType.v(3500), false, null);
            // Boolean defaults are passed as Boolean.FALSE objects, while the character default of
            // P_USERS.STATUS is passed as already-quoted text.
            table.addColumn("COMPRESSION", TableColumnDataType.b(), false, Boolean.FALSE);
            // The default is the id of a fixed PObject.Type constant, which insertContent also
            // writes to P_OBJECT_TYPES. TYPE_ID is declared with addColumn, so no constraint to
            // P_OBJECT_TYPES is declared for it.
            table.addColumn("TYPE_ID", TableColumnDataType.n(4), true, PObject.Type.EVVOTIX_CLASSIC.getId());
            table.addColumn("COMPATIBLE", TableColumnDataType.n(8), false, null);
            table.addColumn("CREATED", TableColumnDataType.d(), false, null);
            table.addColumn("LAST_UPDATED", TableColumnDataType.d(), false, null);
        }

        private void pPages(final boolean utf8DB)
        {
            final Table table = this.createTableAndSequence("P_PAGES");

            table.addPrimaryColumn("ID", TableColumnDataType.n(12), "PPag_Id_PK");
            table.addForeignColumn("P_TREE_TYPE_ID", TableColumnDataType.n(12), "PPag_TreTyp_FK", "P_TREE_TYPES", "ID", false, false);
            table.addColumn("CODE", TableColumnDataType.v(100), false, null);
            table.addColumn("NAME", TableColumnDataType.v(utf8DB ? 375 : 250), false, null);
            // Header and body each reference P_OBJECTS under their own constraint name, so one
            // page row can point to two different object rows.
            table.addForeignColumn("P_OBJECT_ID_HEADER", TableColumnDataType.n(12), "PPag_ObjHea_FK", "P_OBJECTS", "ID", false, false);
            table.addForeignColumn("P_OBJECT_ID_BODY", TableColumnDataType.n(12), "PPag_ObjBod_FK", "P_OBJECTS", "ID", false, false);
            table.addForeignColumn("P_MIME_TYPE_ID", TableColumnDataType.n(12), "PPag_MimTyp_FK", "P_MIME_TYPES", "ID", false, false);
            table.addColumn("IS_PROTECTED", TableColumnDataType.b(), false, Boolean.FALSE);
            table.addColumn("REQ_UNIQUE_ID", TableColumnDataType.b(), false, Boolean.FALSE);
            table.addColumn("IS_BINARY", TableColumnDataType.b(), false, Boolean.FALSE);
            table.addColumn("NO_CHECKSUM", TableColumnDataType.b(), false, Boolean.FALSE);
            table.addColumn("LANG_CATEGORY_CODE", TableColumnDataType.b(), false, Boolean.FALSE);
            table.addColumn("CREATED", TableColumnDataType.d(), false, null);
            table.addColumn("LAST_UPDATED", TableColumnDataType.d(), false, null);
            table.addColumn("LAST_VISITED", TableColumnDataType.d(), false, null);
            table.addColumn("VISITED_COUNT", TableColumnDataType.n(12), false, null);
        }

        private void pMedia(final boolean utf8DB)
        {
            final Table table = this.createTableAndSequence("P_MEDIA");

            table.addPrimaryColumn("ID", TableColumnDataType.n(12), "PMed_Id_PK");
            table.addForeignColumn("P_TREE_TYPE_ID", TableColumnDataType.n(12), "PMed_TreTyp_FK", "P_TREE_TYPES", "ID", false, false);
            table.addColumn("CODE", TableColumnDataType.v(100), false, null);
            table.addColumn("NAME", TableColumnDataType.v(utf8DB ? 375 : 250), false, null);
            // FILE_NAME follows the same 375/250 utf8DB rule as NAME.
            table.addColumn("FILE_NAME", TableColumnDataType.v(utf8DB ? 375 : 250), false, null);
            table.addColumn("DESCRIPTION", TableColumnDataType.v(3500), false, null);
            table.addForeignColumn("P_MIME_TYPE_ID", TableColumnDataType.n(12), "PMed_MimTyp_FK", "P_MIME_TYPES", "ID", false, false);
            table.addColumn("LAST_UPDATED", TableColumnDataType.d(), false, null);
            table.addColumn("DOC_SIZE", TableColumnDataType.n(12), false, null);
            table.addColumn("CONTENT", TableColumnDataType.blob(), false, null);
            table.addColumn("NO_CHECKSUM", TableColumnDataType.b(), false, Boolean.FALSE);
        }

        private void pPrivs(final boolean utf8DB)
        {
            final Table table = this.createTableAndSequence("P_PRIVS");

            table.addPrimaryColumn("ID", TableColumnDataType.n(12), "PPri_Id_PK");
            table.addForeignColumn("P_TREE_TYPE_ID", TableColumnDataType.n(12), "PPri_TreTyp_FK", "P_TREE_TYPES", "ID", false, false);
            table.addColumn("CODE", TableColumnDataType.v(100), false, null);
            table.addColumn("NAME", TableColumnDataType.v(utf8DB ? 375 : 250), false, null);
            table.addColumn("DESCRIPTION", TableColumnDataType.v(3500), false, null);

            final Table pagesPrivs = this.createTable("P_PAGES_PRIVS");

            // The TableColumn objects returned here are kept so that the composite key below can
            // name them.
            final TableColumn pageId = pagesPrivs.addForeignColumn("P_PAGE_ID", TableColumnDataType.n(12), "PPagPri_Pag_FK", "P_PAGES", "ID", true, true);
            final TableColumn privId = pagesPrivs.addForeignColumn("P_PRIV_ID", TableColumnDataType.n(12), "PPagPri_Pri_FK", "P_PRIVS", "ID", true, true);

            // Makes (P_PAGE_ID, P_PRIV_ID) the primary key, so a page–privilege pair can occur
            // only once.
            pagesPrivs.setPrimaryMultiKey("PPagPri_Pag_Pri_PK", pageId, privId);
        }

        private void pRoles(final boolean utf8DB)
        {
            final Table table = this.createTableAndSequence("P_ROLES");

            table.addPrimaryColumn("ID", TableColumnDataType.n(12), "PRol_Id_PK");
            table.addParentColumn("PARENT_ID", TableColumnDataType.n(12), "PRol_ParId_FK");
            table.addColumn("NAME", TableColumnDataType.v(100), true, null);
            table.addColumn("DISPLAY_NAME", TableColumnDataType.v(utf8DB ? 375 : 250), false, null);
            table.addColumn("DESCRIPTION", TableColumnDataType.v(3500), false, null);

            final Table privsRoles = this.createTable("P_PRIVS_ROLES");

            final TableColumn privId = privsRoles.addForeignColumn("P_PRIV_ID", TableColumnDataType.n(12), "PPriRol_Pri_FK", "P_PRIVS", "ID", true, true);
            // P_PRIVS already exists from pPrivs, and P_ROLES was created at the top of this
            // method, so both targets are present.
            final TableColumn roleId = privsRoles.addForeignColumn("P_ROLE_ID", TableColumnDataType.n(12), "PPriRol_Rol_FK", "P_ROLES", "ID", true, true);

            // Same pattern as P_PAGES_PRIVS: the privilege–role pair is the composite primary key.
            privsRoles.setPrimaryMultiKey("PPriRol_Pri_Rol_PK", privId, roleId);
        }

        private void pRegions(final boolean utf8DB)
        {
            final Table table = this.createTableAndSequence("P_REGIONS");

            table.addPrimaryColumn("ID", TableColumnDataType.n(12), "PReg_Id_PK");
            // Like P_TREE_TYPES and P_ROLES, regions form a hierarchy through a PARENT_ID added
            // with addParentColumn.
            table.addParentColumn("PARENT_ID", TableColumnDataType.n(12), "PReg_ParId_FK");
            table.addColumn("NAME", TableColumnDataType.v(100), true, null);
            table.addColumn("DISPLAY_NAME", TableColumnDataType.v(utf8DB ? 375 : 250), false, null);
        }

        private void pUsers()
        {
            final Table table = this.createTableAndSequence("P_USERS");

            table.addPrimaryColumn("ID", TableColumnDataType.n(12), "PUse_Id_PK");
            table.addColumn("LOGIN", TableColumnDataType.v(100), true, null);
            table.addColumn("PASSWORD", TableColumnDataType.r(64), false, null);
            // The default is passed with its own single quotes, in the same way that insertContent
            // quotes NAME values.
            table.addColumn("STATUS", TableColumnDataType.c(1), true, "'N'");
            table.addColumn("CREATED", TableColumnDataType.d(), false, null);
            table.addColumn("EXPIRE_DATE", TableColumnDataType.d(), false, null);
            table.addColumn("EXPIRE_SESSIONS", TableColumnDataType.n(12), false, null);
            table.addColumn("MAX_SESSIONS", TableColumnDataType.n(12), false, null);
            table.addColumn("SESSION_TIMEOUT", TableColumnDataType.n(12), false, null);
            table.addColumn("MAX_SESSION_DURAT", TableColumnDataType.n(12), false, null);
            table.addColumn("LAST_LOGIN", TableColumnDataType.d(), false, null);
            table.addColumn("LAST_WRONG_LOGIN", TableColumnDataType.d(), false, null);
            table.addColumn("LANGUAGE", TableColumnDataType.v(20), false, null);
            table.addColumn("LAST_PASSWORD_CHANGE", TableColumnDataType.d(), false, null);
            table.addColumn("FAILED_LOGINS", TableColumnDataType.n(12), false, null);
            table.addColumn("FAILED_LOGINS_IN_ROW", TableColumnDataType.n(12), false, null);

            // Links users to roles and regions. Each row carries its own EXPIRE_DATE, and no
            // composite primary key is set on this table.
            final Table rolesRegions = this.createTable("P_USERS_ROLES_REGIONS");

            rolesRegions.addForeignColumn("P_USER_ID", TableColumnDataType.n(12), "PUseRolReg_Use_FK", "P_USERS", "ID", true, true);
            rolesRegions.addForeignColumn("P_ROLE_ID", TableColumnDataType.n(12), "PUseRolReg_Rol_FK", "P_ROLES", "ID", true, true);
            // The next-to-last flag is false here but true for the two columns above, so
            // P_REGION_ID is declared differently from P_USER_ID and P_ROLE_ID.
            rolesRegions.addForeignColumn("P_REGION_ID", TableColumnDataType.n(12), "PUseRolReg_Reg_FK", "P_REGIONS", "ID", false, true);
            rolesRegions.addColumn("EXPIRE_DATE", TableColumnDataType.d(), false, null);
        }

        private void pSessions()
        {
            final Table table = this.createTableAndSequence("P_SESSIONS");

            table.addPrimaryColumn("ID", TableColumnDataType.n(12), "PSes_Id_PK");
            // P_USER_ID and P_REGION_ID use addColumn, not addForeignColumn, so no constraint
            // links sessions to P_USERS or P_REGIONS.
            table.addColumn("P_USER_ID", TableColumnDataType.n(12), false, null);
            table.addColumn("LOGIN_DATE", TableColumnDataType.d(), true, null);
            table.addColumn("LAST_ACTIVATED", TableColumnDataType.d(), false, null);
            table.addColumn("LOGOUT_DATE", TableColumnDataType.d(), false, null);
            table.addColumn("SESSION_KEY", TableColumnDataType.v(32), false, null);
            table.addColumn("CLIENT_IP", TableColumnDataType.v(64), false, null);
            table.addColumn("P_REGION_ID", TableColumnDataType.n(12), false, null);

            final Table params = this.createTable("P_SESSIONS_PARAMS");

            final TableColumn sessionId = params.addForeignColumn("P_SESSION_ID", TableColumnDataType.n(12), "PSesPar_Ses_FK", "P_SESSIONS", "ID", true, true);
            // NAME is kept as a TableColumn because it is part of the composite key, together with
            // the session column.
            final TableColumn name = params.addColumn("NAME", TableColumnDataType.v(256), true, null);
            params.addColumn("VALUE", TableColumnDataType.blob(), false, null);

            // (P_SESSION_ID, NAME) is the primary key, so a session holds at most one VALUE per
            // parameter name.
            params.setPrimaryMultiKey("PSesPar_Ses_Nam_PK", sessionId, name);

            // Activity rows have no primary key, and P_PAGE_ID is a plain column with no
            // constraint to P_PAGES.
            final Table activity = this.createTable("P_SESSIONS_ACTIVITY");

            activity.addForeignColumn("P_SESSION_ID", TableColumnDataType.n(12), "PSesAct_Ses_FK", "P_SESSIONS", "ID", true, true);
            activity.addColumn("ACTIVATED", TableColumnDataType.d(), true, null);
            activity.addColumn("P_PAGE_ID", TableColumnDataType.n(12), false, null);
            activity.addColumn("PARAMS", TableColumnDataType.clob(), false, null);
        }

        private void pGlobalParams()
        {
            // Keyed by NAME and built with createTable, so there is no numeric ID column. VALUE
            // and DEFAULT_VALUE are stored side by side.
            final Table table = this.createTable("P_GLOBAL_PARAMS");

            table.addPrimaryColumn("NAME", TableColumnDataType.v(100), "PGloPar_Nam_PK");
            table.addColumn("VALUE", TableColumnDataType.v(3500), false, null);
            table.addColumn("DEFAULT_VALUE", TableColumnDataType.v(3500), false, null);
            table.addColumn("DESCRIPTION", TableColumnDataType.v(3500), false, null);
        }

        private void pTasks(final boolean utf8DB)
        {
            // P_TASK_GROUPS is created before P_TASKS within this method because P_TASKS.GROUP_ID
            // references it.
            final Table groups = this.createTableAndSequence("P_TASK_GROUPS");

            groups.addPrimaryColumn("ID", TableColumnDataType.n(12), "PTasGro_Id_PK");
            groups.addColumn("NAME", TableColumnDataType.v(utf8DB ? 375 : 250), false, null);
            groups.addColumn("DESCRIPTION", TableColumnDataType.v(3500), false, null);

            final Table table = this.createTableAndSequence("P_TASKS");

            table.addPrimaryColumn("ID", TableColumnDataType.n(12), "PTas_Id_PK");
            table.addColumn("NAME", TableColumnDataType.v(utf8DB ? 375 : 250), false, null);
            table.addColumn("DESCRIPTION", TableColumnDataType.v(3500), false, null);
            table.addColumn("START_DATE", TableColumnDataType.d(), false, null);
            table.addColumn("PERIOD", TableColumnDataType.n(18), false, null);
            table.addColumn("PRIORITY", TableColumnDataType.n(12), false, null);
            // OBJECT_ID targets P_OBJECTS, which pObjects has already created.
            table.addForeignColumn("OBJECT_ID", TableColumnDataType.n(12), "PTas_Obj_FK", "P_OBJECTS", "ID", false, false);
            table.addColumn("ACTIVE", TableColumnDataType.b(), false, Boolean.FALSE);
            table.addForeignColumn("GROUP_ID", TableColumnDataType.n(12), "PTas_Gro_FK", "P_TASK_GROUPS", "ID", false, false);
        }

        private void pLangs(final boolean utf8DB)
        {
            final Table langs = this.createTableAndSequence("P_LANGS");

            langs.addPrimaryColumn("ID", TableColumnDataType.n(12), "PLan_Id_PK");
            langs.addColumn("CODE", TableColumnDataType.v(20), false, null);
            langs.addColumn("NAME", TableColumnDataType.v(100), false, null);
            // Same quoted 'N' default as P_USERS.STATUS. Here, however, the column is added with
            // the flag false instead of true.
            langs.addColumn("STATUS", TableColumnDataType.c(1), false, "'N'");

            final Table categories = this.createTableAndSequence("P_LANG_CATEGORIES");

            categories.addPrimaryColumn("ID", TableColumnDataType.n(12), "PLanCat_Id_PK");
            categories.addParentColumn("PARENT_ID", TableColumnDataType.n(12), "PLanCat_ParId_FK");
            categories.addColumn("CODE", TableColumnDataType.v(100), false, null);
            categories.addColumn("NAME", TableColumnDataType.v(utf8DB ? 375 : 250), false, null);
            categories.addColumn("GROUP_NAME", TableColumnDataType.v(100), false, null);

            final Table strings = this.createTableAndSequence("P_LANG_STRINGS");

            strings.addPrimaryColumn("ID", TableColumnDataType.n(12), "PLanStr_Id_PK");
            // LANG_ID and CATEGORY_ID target the two tables created earlier in this method.
            strings.addForeignColumn("LANG_ID", TableColumnDataType.n(12), "PLanStr_Lan_FK", "P_LANGS", "ID", true, true);
            strings.addForeignColumn("CATEGORY_ID", TableColumnDataType.n(12), "PLanStr_Cat_FK", "P_LANG_CATEGORIES", "ID", false, true);
            strings.addColumn("NAME", TableColumnDataType.v(256), true, null);
            strings.addColumn("VALUE", TableColumnDataType.v(3500), false, null);
        }

        private void pSchemaFiles()
        {
            final Table files = this.createTableAndSequence("P_SCHEMA_FILES");

            files.addPrimaryColumn("ID", TableColumnDataType.n(12), "PSchFil_Id_PK");
            files.addColumn("CODE", TableColumnDataType.v(100), true, null);
            // VERSION is sized 32 and stored as text next to CODE, so one code can have several
            // file rows that differ in VERSION.
            files.addColumn("VERSION", TableColumnDataType.v(32), true, null);
            files.addColumn("CONTENT", TableColumnDataType.clob(), false, null);
            files.addColumn("CREATE_DATE", TableColumnDataType.d(), false, null);

            final Table installations = this.createTableAndSequence("P_SCHEMA_INSTALLATIONS");

            installations.addPrimaryColumn("ID", TableColumnDataType.n(12), "PSchIns_Id_PK");
            // Each installation row points to one P_SCHEMA_FILES row, which is created just above.
            installations.addForeignColumn("FILE_ID", TableColumnDataType.n(12), "PSchIns_Fil_FK", "P_SCHEMA_FILES", "ID", true, true);
            installations.addColumn("CONNECTOR", TableColumnDataType.v(100), false, null);
            installations.addColumn("INSTALL_DATE", TableColumnDataType.d(), false, null);
        }

        /** Sequence emulation of the MSSQL connectors (one row per sequence). */
        private void pSequences()
        {
            // Built with createTable and keyed by NAME, so there is exactly one row per sequence
            // name.
            final Table table = this.createTable("P_SEQUENCES");

            table.addPrimaryColumn("NAME", TableColumnDataType.v(100), "PSeq_Nam_PK");
            // VALUE is sized 18, larger than the size 12 used for the ID columns it serves.
            table.addColumn("VALUE", TableColumnDataType.n(18), true, null);
        }
    }
}
