/*
 * Supplies the schema for the advertising tables: createSchema builds an AdsSchema that declares
 * five tables, each with its own sequence and a numeric ID primary key. The update hints are empty
 * and insertContent adds no rows, so only the structure is produced. Tables are declared so that
 * every table a foreign key points to exists first: media, clients and rotators, then ads, which
 * points to all three, and then the log, which points to ads.
 */
package palio.connectors.schema.factories;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SchemaUpdateHints;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumnDataType;

public final class AdsScriptFactory extends AutomaticScriptFactory {

    @Override
    protected SchemaUpdateHints createUpdateHints(final int fromVersion) {
        // The same empty hints come back for every fromVersion, so no version-specific upgrade
        // steps are supplied.
        return new SchemaUpdateHints();
    }

    @Override
    public void insertContent(SQLConnector connector, int fromVersion) throws PalioException {
    }

    @Override
    protected DatabaseSchema createSchema(boolean utf8DB, int toVersion) {
        // A new AdsSchema is built on each call, and all table declarations happen in its
        // constructor.
        return new AdsSchema(utf8DB, toVersion);
    }

    /**
     * Inner class, so each instance belongs to the enclosing factory; its whole content is
     * declared by the constructor.
     */
    private class AdsSchema extends DatabaseSchema {

        public AdsSchema(boolean utf8DB, int version) {
            // Checked only when the JVM runs with assertions enabled; otherwise a lower version
            // passes through.
            assert version >= 7000;
            // Referenced tables come before the tables that point at them: AD_ADS follows media,
            // clients and rotators, and AD_LOG follows AD_ADS.
            adMedia();
            adClients();
            adRotators();
            adAds();
            adLog();
            // Runs after every table and foreign column has been added, so all referenced tables
            // are present when it is called.
            updateReferences();
        }

        private void adClients() {
            Table table = createTableAndSequence("AD_CLIENTS");
            // Every table here uses n(10), a NUMBER of size 10 and scale 0, for its ID, which
            // matches the n(10) type of the foreign columns pointing at it.
            table.addPrimaryColumn("ID", TableColumnDataType.n(10), "AdCli_Id_PK");
            // b() returns the shared BOOLEAN constant, and by TableColumnDataType.equals it also
            // matches a fixed text of size 1.
            table.addColumn("Status", TableColumnDataType.b(), true, null);
            table.addColumn("Created", TableColumnDataType.d(), true, null);
            // Name is declared unique under the constraint name AdCli_Nam_U.
            table.addUniqueColumn("Name", TableColumnDataType.v(200), "AdCli_Nam_U");
            table.addColumn("Deleted", TableColumnDataType.d(), false, null);
            table.addColumn("Blocked", TableColumnDataType.d(), false, null);
            table.addColumn("Address", TableColumnDataType.v(200), false, null);
            table.addColumn("City", TableColumnDataType.v(100), false, null);
            table.addColumn("Country", TableColumnDataType.v(100), false, null);
            table.addColumn("Phone", TableColumnDataType.v(20), false, null);
            table.addColumn("Email", TableColumnDataType.v(100), false, null);
            table.addColumn("Identifier", TableColumnDataType.v(50), false, null);
            table.addColumn("Description", TableColumnDataType.v(500), false, null);
        }

        private void adLog() {
            Table table = createTableAndSequence("AD_LOG");
            table.addPrimaryColumn("ID", TableColumnDataType.n(10), "AdLog_Id_PK");
            // The Viewed date gets an index named AdLog_Vie through the column object that
            // addColumn returns.
            table.addColumn("Viewed", TableColumnDataType.d(), false, null).setIndexName("AdLog_Vie");
            table.addColumn("Opened", TableColumnDataType.d(), false, null);
            table.addColumn("Ip_number", TableColumnDataType.v(20), false, null);
            table.addColumn("Message", TableColumnDataType.v(100), false, null);
            // Links each log row to AD_ADS.ID, and unlike the foreign columns of AD_ADS it passes
            // false for the flag after the referenced column.
            table.addForeignColumn("AD_ID", TableColumnDataType.n(10), "AdLog_AdId", "AD_ADS", "ID", false, null);
        }

        private void adMedia() {
            Table table = createTableAndSequence("AD_MEDIA");
            table.addPrimaryColumn("ID", TableColumnDataType.n(10), "AdMed_Id_PK");

            table.addColumn("Status", TableColumnDataType.b(), true, null);
            table.addColumn("Created", TableColumnDataType.d(), true, null);
            table.addColumn("Last_updated", TableColumnDataType.d(), true, null);
            table.addColumn("Doc_size", TableColumnDataType.n(10), true, null);
            // r(10) is BINARY_VARIABLE of size 10, which isCompatibleWith lets a BINARY_LARGE type
            // accept.
            table.addColumn("Content", TableColumnDataType.r(10), true, null);
            table.addColumn("Mime_type", TableColumnDataType.v(100), true, null);
            table.addColumn("Blocked", TableColumnDataType.d(), false, null);
            table.addColumn("Deleted", TableColumnDataType.d(), false, null);
            table.addColumn("File_name", TableColumnDataType.v(300), false, null);
        }

        private void adAds() {
            Table table = createTableAndSequence("AD_ADS");
            table.addPrimaryColumn("ID", TableColumnDataType.n(10), "AdAds_Id_PK");
            table.addColumn("Status", TableColumnDataType.b(), true, null);
            table.addColumn("Created", TableColumnDataType.d(), true, null);
            table.addColumn("Last_opened", TableColumnDataType.d(), true, null);
            table.addColumn("Last_viewed", TableColumnDataType.d(), true, null);
            table.addColumn("Weight", TableColumnDataType.n(10), true, null);
            table.addColumn("Open_count", TableColumnDataType.n(10), true, null);
            table.addColumn("View_count", TableColumnDataType.n(10), true, null);
            table.addColumn("All_view_count", TableColumnDataType.n(10), true, null);
            table.addColumn("Max_view_count", TableColumnDataType.n(10), false, null);
            table.addColumn("Blocked", TableColumnDataType.d(), false, null);
            table.addColumn("Deleted", TableColumnDataType.d(), false, null);
            table.addColumn("Expired", TableColumnDataType.d(), false, null);
            table.addColumn("Target_link", TableColumnDataType.v(300), false, null);
            table.addColumn("Caption", TableColumnDataType.v(300), false, null);
            table.addColumn("Description", TableColumnDataType.v(500), false, null);
            // The client, media and rotator references all pass true for the flag, unlike
            // AD_LOG.AD_ID.
            table.addForeignColumn("CLIENT_ID", TableColumnDataType.n(10), "AdAds_CliId", "AD_CLIENTS", "ID", true, null);
            table.addForeignColumn("MEDIA_ID", TableColumnDataType.n(10), "AdAds_MedId", "AD_MEDIA", "ID", true, null);
            table.addForeignColumn("ROTATOR_ID", TableColumnDataType.n(10), "AdAds_RotId", "AD_ROTATORS", "ID", true, null);
        }

        private void adRotators() {
            Table table = createTableAndSequence("AD_ROTATORS");
            table.addPrimaryColumn("ID", TableColumnDataType.n(10), "AdRot_Id_PK");
            table.addColumn("Status", TableColumnDataType.b(), true, null);
            table.addColumn("Created", TableColumnDataType.d(), true, null);
            // Type is declared with b(), the same boolean type as Status.
            table.addColumn("Type", TableColumnDataType.b(), true, null);
            table.addUniqueColumn("Name", TableColumnDataType.v(200), "AdRot_Nam_U");
            table.addColumn("Blocked", TableColumnDataType.d(), false, null);
            table.addColumn("Deleted", TableColumnDataType.d(), false, null);
            table.addColumn("Description", TableColumnDataType.v(500), false, null);
        }
    }

}
