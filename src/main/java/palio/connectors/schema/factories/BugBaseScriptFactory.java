/*
 * Describes the bug-tracking tables in code: the factory supplies empty update hints, inserts no
 * content and builds a BugBaseSchema for the requested character set. The schema constructor adds
 * the tables in a fixed sequence and calls updateReferences last, after every table of this schema
 * exists. Every table except the keyword link table is created together with a sequence.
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

public final class BugBaseScriptFactory extends AutomaticScriptFactory {

    @Override
    protected SchemaUpdateHints createUpdateHints(final int fromVersion) {
        return new SchemaUpdateHints();
    }

    @Override
    public void insertContent(SQLConnector connector, int fromVersion) throws PalioException {
    }

    @Override
    protected DatabaseSchema createSchema(boolean utf8DB, int toVersion) {
        // toVersion is used only by an assertion in the schema, which runs only when assertions
        // are enabled, so the tables do not vary with it.
        return new BugBaseSchema(utf8DB, toVersion);
    }

    private class BugBaseSchema extends DatabaseSchema {

        /**
         * When true, several text columns are widened, e.g. NAME here from 100 to 150 and TITLE in
         * P_BUGS from 512 to 756.
         */
        private final boolean utf8DB;

        public BugBaseSchema(boolean utf8DB, int version) {
            assert version >= 7000;
            this.utf8DB = utf8DB;
            pBugResources();
            pBugs();
            pBugInfo();
            pBugKeywords();
            pBugsKeywords();
            pBugParams();
            updateReferences();
        }

        private void pBugResources() {
            // This single table backs the module, category, priority and state links below, and
            // all of them point at its ID.
            Table table = createTableAndSequence("P_BUG_RESOURCES");
            table.addPrimaryColumn("ID", TableColumnDataType.n(8), "PBugRes_Id_PK");
            table.addColumn("TYPE", TableColumnDataType.v(100), true, null);
            table.addColumn("CODE", TableColumnDataType.v(100), true, null);
            table.addColumn("NAME", TableColumnDataType.v(utf8DB ? 150 : 100), true, null);
            table.addColumn("DESCRIPTION", TableColumnDataType.v(2000), false, null);
        }

        private void pBugs() {
            Table table = createTableAndSequence("P_BUGS");
            table.addPrimaryColumn("ID", TableColumnDataType.n(10), "PBug_Id_PK");
            // The two trailing flags are not-null and delete-cascade, in the order the XML schema
            // builder passes them; these four links are required and do not cascade.
            table.addForeignColumn("BUG_MODULE_ID", TableColumnDataType.n(8), "PBug_ModId_FK", "P_BUG_RESOURCES", "ID", true, false);
            table.addForeignColumn("BUG_CATEGORY_ID", TableColumnDataType.n(8), "PBug_CatId_FK", "P_BUG_RESOURCES", "ID", true, false);
            table.addForeignColumn("BUG_PRIORITY_ID", TableColumnDataType.n(8), "PBug_PriId_FK", "P_BUG_RESOURCES", "ID", true, false);
            table.addForeignColumn("P_USER_ID", TableColumnDataType.n(12), "PBug_PUseId_FK", "P_USERS", "ID", true, false);
            // A self-reference to P_BUGS and the only nullable link in this table, so a bug may
            // have no parent.
            table.addForeignColumn("BUG_PARENT_ID", TableColumnDataType.n(8), "PBug_ParId_FK", "P_BUGS", "ID", false, false);
            table.addColumn("CREATION_DATE", TableColumnDataType.d(), true, null);
            table.addColumn("ERR_PAGE_ID", TableColumnDataType.n(12), false, null);
            table.addColumn("ERR_OBJECT_ID", TableColumnDataType.n(12), false, null);
            table.addColumn("TITLE", TableColumnDataType.v(utf8DB ? 756 : 512), true, null);
        }

        private void pBugInfo() {
            Table table = createTableAndSequence("P_BUG_INFO");
            table.addPrimaryColumn("ID", TableColumnDataType.n(12), "PBugInf_Id_PK");
            // Marked delete-cascade, like every link to P_BUGS below, so rows tied to a bug are
            // removed with it.
            table.addForeignColumn("BUGS_ID", TableColumnDataType.n(10), "PBugInf_BugId_FK", "P_BUGS", "ID", true, true);
            table.addForeignColumn("P_USER_ID", TableColumnDataType.n(12), "PBugInf_PUseId_FK", "P_USERS", "ID", true, false);
            table.addForeignColumn("STATE_ID", TableColumnDataType.n(8), "PBugInf_PStaId_FK", "P_BUG_RESOURCES", "ID", true, false);
            table.addColumn("INFO_TYPE_ID", TableColumnDataType.n(8), true, null);
            table.addColumn("SUBMISSION_DATE", TableColumnDataType.d(), true, null);
            table.addColumn("ACTIVE", TableColumnDataType.c(1), true, null);
            table.addColumn("CONTENT", TableColumnDataType.clob(), false, null);
            table.addColumn("STACK_TRACE", TableColumnDataType.clob(), false, null);
        }

        private void pBugKeywords() {
            Table table = createTableAndSequence("P_BUG_KEYWORDS");
            table.addPrimaryColumn("ID", TableColumnDataType.n(8), "PBugKey_Id_PK");
            table.addColumn("CONTENT", TableColumnDataType.v(64), true, null);
        }

        private void pBugsKeywords() {
            // No sequence is created because rows are identified by the pair of foreign keys
            // rather than a generated ID.
            Table table = createTable("P_BUGS_KEYWORDS");
            TableColumn col1 = table.addForeignColumn("BUGS_ID", TableColumnDataType.n(10), "PBugsKey_BugId_FK", "P_BUGS", "ID", true, true);
            TableColumn col2 = table.addForeignColumn("KEYWORD_ID", TableColumnDataType.n(12), "PBugsKey_Key_FK", "P_BUG_KEYWORDS", "ID", true, true);
            // The composite key is set after both columns exist, because it takes the column
            // objects returned above.
            table.setPrimaryMultiKey("PBugsKey_BugId_KeyId_PK", col1, col2);
        }

        private void pBugParams() {
            Table table = createTableAndSequence("P_BUG_PARAMS");
            table.addPrimaryColumn("ID", TableColumnDataType.n(10), "PBugPar_Id_PK");
            table.addForeignColumn("BUG_ID", TableColumnDataType.n(10), "PBugPar_BugId_FK", "P_BUGS", "ID", true, true);
            // utf8DB raises the width from 256 to 320.
            table.addColumn("NAME", TableColumnDataType.v(utf8DB ? 320 : 256), true, null);
            table.addColumn("VALUE", TableColumnDataType.clob(), false, null);
        }

    }

}
