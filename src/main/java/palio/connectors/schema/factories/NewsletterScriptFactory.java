/*
 * Describes the newsletter database schema for the automatic script mechanism. createSchema
 * returns an inner schema whose constructor adds eleven tables and then calls updateReferences.
 * Each table is made with createTableAndSequence and then given columns, a single or two-column
 * primary key, and foreign columns that name their target table and column as strings. The tables
 * cover groups, media, messages, panels, subscribers, a message log, templates, content templates
 * and three link tables. createUpdateHints returns a new SchemaUpdateHints with nothing set on it,
 * whatever the starting version.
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

/**
 * Final, so the table layout below is fixed here and changed only by editing the inner schema
 * methods.
 */
public final class NewsletterScriptFactory extends AutomaticScriptFactory
{
    /**
     * fromVersion is not read, so every upgrade gets the same freshly built hints object with
     * nothing configured on it.
     */
    protected SchemaUpdateHints createUpdateHints(final int fromVersion)
    {
        return new SchemaUpdateHints();
    }

    /**
     * utf8DB and toVersion go to the inner schema's constructor. The inner class needs an
     * enclosing instance, so it is created through this.new.
     */
    protected DatabaseSchema createSchema(final boolean utf8DB, final int toVersion)
    {
        return this.new NewsletterSchema(utf8DB, toVersion);
    }

    public void insertContent(final SQLConnector connector, final int fromVersion) throws PalioException
    {
    }

    /**
     * Inner (non-static) class; each private method declares one table, and the constructor fixes
     * the order in which they are added.
     */
    private class NewsletterSchema extends DatabaseSchema
    {
        /**
         * Order matters for reading but references are by name: nlGroups adds a foreign column to
         * NL_TEMPLATES before nlTemplates has created that table, and NL_TEMPLATES in turn points
         * at NL_PANELS.
         */
        public NewsletterSchema(final boolean utf8DB, final int version)
        {
            nlGroups();
            nlMedia();
            nlMessages();
            nlPanels();
            nlMessageGroups();
            nlSubscribers();
            nlSubscriberGroups();
            nlMessagesLog();
            nlTemplates();
            nlContentTemplates();
            nlGroupContentTemplates();

            // Runs once, after all eleven tables exist, so it sees every table any foreign column
            // names. New tables must be added above this call.
            this.updateReferences();
        }

        /**
         * Groups have their own ID sequence. TEMPLATE_ID takes the same type argument, 4, as
         * NL_TEMPLATES.ID, so the two stay compatible if either changes.
         */
        private void nlGroups()
        {
            final Table table = this.createTableAndSequence("NL_GROUPS");

            table.addPrimaryColumn("ID", TableColumnDataType.n(8), "NlGro_Id_PK");
            table.addColumn("Status", TableColumnDataType.b(), true, null);
            table.addColumn("Created_date", TableColumnDataType.d(), true, null);
            table.addColumn("Deleted_date", TableColumnDataType.d(), false, null);
            table.addColumn("Blocked_date", TableColumnDataType.d(), false, null);
            table.addForeignColumn("TEMPLATE_ID", TableColumnDataType.n(4), "NlGro_TemId_FK", "NL_TEMPLATES", "ID", false, null);
            table.addColumn("Name", TableColumnDataType.v(50), true, null);
            // This column is the only one in the file with NOW as its last argument, in the
            // position where other columns pass null or a default clause.
            table.addColumn("Last_sending_date", TableColumnDataType.d(), true, NOW);
        }

        /**
         * Stores a file with its size, type and name beside the Content column. All five data
         * columns pass false, unlike the other tables' Status and Created_date columns.
         */
        private void nlMedia()
        {
            final Table table = this.createTableAndSequence("NL_MEDIA");

            table.addPrimaryColumn("ID", TableColumnDataType.n(6), "NlMed_Id_PK");
            table.addColumn("File_size", TableColumnDataType.n(8), false, null);
            table.addColumn("Mime_type", TableColumnDataType.v(255), false, null);
            table.addColumn("File_name", TableColumnDataType.v(50), false, null);
            table.addColumn("Content", TableColumnDataType.r(100), false, null);
        }

        /**
         * NL_MESSAGES.ID uses type argument 6, and every foreign column pointing here (in
         * NL_MESSAGE_GROUPS and NL_MESSAGE_LOG) uses 6 as well.
         */
        private void nlMessages()
        {
            final Table table = this.createTableAndSequence("NL_MESSAGES");

            table.addPrimaryColumn("ID", TableColumnDataType.n(6), "NlMes_Id_PK");
            table.addColumn("Status", TableColumnDataType.b(), true, null);
            table.addColumn("Created_date", TableColumnDataType.d(), true, null);
            table.addColumn("Sent_date", TableColumnDataType.d(), false, null);
            table.addColumn("Sender", TableColumnDataType.v(256), true, null);
            table.addColumn("Title", TableColumnDataType.v(256), false, null);
            table.addColumn("Content", TableColumnDataType.clob(), false, null);
            table.addColumn("Content_html", TableColumnDataType.clob(), false, null);
        }

        /**
         * Panels are the pieces a template refers to by ID. Their ID type argument 6 matches the
         * ten foreign columns in NL_TEMPLATES.
         */
        private void nlPanels()
        {
            final Table table = this.createTableAndSequence("NL_PANELS");

            table.addPrimaryColumn("ID", TableColumnDataType.n(6), "NlPan_Id_PK");
            table.addColumn("Status", TableColumnDataType.b(), true, null);
            table.addColumn("Content_type", TableColumnDataType.b(), true, null);
            table.addColumn("Name", TableColumnDataType.v(50), true, null);
            // The last argument here is a literal default clause string rather than null or NOW.
            table.addColumn("Content", TableColumnDataType.clob(), true, "default ''");
        }

        /**
         * Link table between messages and groups. The two foreign columns are kept in local
         * variables because setPrimaryMultiKey needs the TableColumn objects, not their names.
         */
        private void nlMessageGroups()
        {
            final Table table = this.createTableAndSequence("NL_MESSAGE_GROUPS");

            final TableColumn pMessageId = table.addForeignColumn("MESSAGE_ID", TableColumnDataType.n(6), "NlMesGro_MesId_FK", "NL_MESSAGES", "ID", true, null);
            final TableColumn pGroupId = table.addForeignColumn("GROUP_ID", TableColumnDataType.n(8), "NlMesGro_GroId_FK", "NL_GROUPS", "ID", true, null);

            // The composite key is declared after both columns exist and lists message first, then
            // group.
            table.setPrimaryMultiKey("NlMesGro_MesId_GroId_PK", pMessageId, pGroupId);
        }

        /**
         * The widest table. Only Status, Content_format, Created_date and Email_address pass true;
         * the other sixteen columns pass false. Its ID type argument 8 matches the SUBSCRIBER_ID
         * columns in the link and log tables.
         */
        private void nlSubscribers()
        {
            final Table table = this.createTableAndSequence("NL_SUBSCRIBERS");

            table.addPrimaryColumn("ID", TableColumnDataType.n(8), "NlSub_Id_PK");
            table.addColumn("Status", TableColumnDataType.b(), true, null);
            table.addColumn("Content_format", TableColumnDataType.b(), true, null);
            table.addColumn("Type", TableColumnDataType.b(), false, null);
            table.addColumn("Created_date", TableColumnDataType.d(), true, null);
            table.addColumn("Blocked_date", TableColumnDataType.d(), false, null);
            table.addColumn("Deleted_date", TableColumnDataType.d(), false, null);
            table.addColumn("Activation_date", TableColumnDataType.d(), false, null);
            table.addColumn("Branch_id", TableColumnDataType.n(4), false, null);
            table.addColumn("Email_address", TableColumnDataType.v(256), true, null);
            table.addColumn("First_name", TableColumnDataType.v(32), false, null);
            table.addColumn("Last_name", TableColumnDataType.v(64), false, null);
            table.addColumn("Company", TableColumnDataType.v(128), false, null);
            table.addColumn("Phone_number", TableColumnDataType.v(32), false, null);
            table.addColumn("Activation_key", TableColumnDataType.v(49), false, null);
            table.addColumn("Fax", TableColumnDataType.v(32), false, null);
            table.addColumn("Address", TableColumnDataType.v(128), false, null);
            table.addColumn("City", TableColumnDataType.v(64), false, null);
            table.addColumn("Country", TableColumnDataType.v(64), false, null);
            table.addColumn("Postal_code", TableColumnDataType.v(32), false, null);
        }

        /**
         * Same pattern as NL_MESSAGE_GROUPS, with subscriber and group as the two key columns,
         * both with type argument 8.
         */
        private void nlSubscriberGroups()
        {
            final Table table = this.createTableAndSequence("NL_SUBSCRIBER_GROUPS");

            final TableColumn pSubscriberId = table.addForeignColumn("SUBSCRIBER_ID", TableColumnDataType.n(8), "NlSubGro_SubId_FK", "NL_SUBSCRIBERS", "ID", true, null);
            final TableColumn pGroupId = table.addForeignColumn("GROUP_ID", TableColumnDataType.n(8), "NlSubGro_GroId_FK", "NL_GROUPS", "ID", true, null);

            table.setPrimaryMultiKey("NlSubGro_SubId_GroId_PK", pSubscriberId, pGroupId);
        }

        /**
         * Declared under the table name NL_MESSAGE_LOG. Unlike the link tables it has its own
         * primary ID, so one subscriber and message pair may appear in more than one row.
         */
        private void nlMessagesLog()
        {
            final Table table = this.createTableAndSequence("NL_MESSAGE_LOG");

            table.addPrimaryColumn("ID", TableColumnDataType.n(8), "NlMesLog_Id_PK");
            table.addColumn("Status", TableColumnDataType.b(), true, null);
            table.addColumn("Created_date", TableColumnDataType.d(), true, null);
            table.addColumn("Sent_date", TableColumnDataType.d(), false, null);
            // Both foreign columns pass true, unlike the optional template and panel references
            // elsewhere.
            table.addForeignColumn("SUBSCRIBER_ID", TableColumnDataType.n(8), "NlMesLog_SubId_FK", "NL_SUBSCRIBERS", "ID", true, null);
            table.addForeignColumn("MESSAGE_ID", TableColumnDataType.n(6), "NlMesLog_MesId_FK", "NL_MESSAGES", "ID", true, null);
            table.addColumn("MESSAGE", TableColumnDataType.v(1024), false, null);
        }

        /**
         * A template points to up to ten panels, each through its own column and its own
         * constraint name. All ten pass false and target NL_PANELS.ID.
         */
        private void nlTemplates()
        {
            final Table table = this.createTableAndSequence("NL_TEMPLATES");

            table.addPrimaryColumn("ID", TableColumnDataType.n(4), "NlTem_Id_PK");
            table.addColumn("Status", TableColumnDataType.b(), true, null);
            // Each constraint name must differ from the others, since all ten foreign keys live on
            // the same table and the same target.
            table.addForeignColumn("TXT_HEADER", TableColumnDataType.n(6), "NlTem_TxtHea_FK", "NL_PANELS", "ID", false, null);
            table.addForeignColumn("HTML_HEADER", TableColumnDataType.n(6), "NlTem_HtmHea_FK", "NL_PANELS", "ID", false, null);
            table.addForeignColumn("HTML_FOOTER", TableColumnDataType.n(6), "NlTem_HtmFoo_FK", "NL_PANELS", "ID", false, null);
            table.addForeignColumn("TXT_SOUTH", TableColumnDataType.n(6), "NlTem_TxtSou_FK", "NL_PANELS", "ID", false, null);
            table.addForeignColumn("HTML_SOUTH", TableColumnDataType.n(6), "NlTem_HtmSou_FK", "NL_PANELS", "ID", false, null);
            table.addForeignColumn("TXT_NORTH", TableColumnDataType.n(6), "NlTem_TxttNor_FK", "NL_PANELS", "ID", false, null);
            table.addForeignColumn("HTML_EAST", TableColumnDataType.n(6), "NlTem_HtmEas_FK", "NL_PANELS", "ID", false, null);
            table.addForeignColumn("HTML_NORTH", TableColumnDataType.n(6), "NlTem_HtmNor_FK", "NL_PANELS", "ID", false, null);
            table.addForeignColumn("HTML_WEST", TableColumnDataType.n(6), "NlTem_HtmWes_FK", "NL_PANELS", "ID", false, null);
            table.addForeignColumn("TXT_FOOTER", TableColumnDataType.n(6), "NlTem_TxtFoo_FK", "NL_PANELS", "ID", false, null);
            table.addColumn("Name", TableColumnDataType.v(50), true, null);
        }

        /**
         * The three USE flags and STATUS pass true. MAX_CONTENT_LENGTH passes false, so a row may
         * leave it without a value.
         */
        private void nlContentTemplates()
        {
            final Table table = this.createTableAndSequence("NL_CONTENT_TEMPLATES");

            table.addPrimaryColumn("ID", TableColumnDataType.n(6), "NlConTem_Id_PK");
            table.addColumn("NAME", TableColumnDataType.v(100), true, null);
            table.addColumn("USE_TITLE", TableColumnDataType.b(), true, null);
            table.addColumn("USE_LEAD", TableColumnDataType.b(), true, null);
            table.addColumn("USE_CONTENT", TableColumnDataType.b(), true, null);
            table.addColumn("STATUS", TableColumnDataType.b(), true, null);
            table.addColumn("MAX_CONTENT_LENGTH", TableColumnDataType.n(6), false, null);
        }

        /**
         * Link table between content templates and groups. Its composite key is built from the two
         * foreign columns in the same way as the other link tables.
         */
        private void nlGroupContentTemplates()
        {
            final Table table = this.createTableAndSequence("NL_GROUP_CONTENT_TEMPLATES");

            final TableColumn pContentTemplateId = table.addForeignColumn("CONTENT_TEMPLATE_ID", TableColumnDataType.n(6), "NlGroConTem_ConTemId_FK", "NL_CONTENT_TEMPLATES", "ID", true, null);
            final TableColumn pGroupId = table.addForeignColumn("GROUP_ID", TableColumnDataType.n(10), "NlGroConTem_GroId_FK", "NL_GROUPS", "ID", true, null);

            // Key order is content template first, then group; the constraint name lists the parts
            // in that order too.
            table.setPrimaryMultiKey("NlGroConTem_ConTemId_GroId_PK", pContentTemplateId, pGroupId);
        }
    }
}
