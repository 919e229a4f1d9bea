/*
 * Defines one P_CONFIG table holding Name/Value pairs, with Name as the primary key, and builds it
 * the same way whatever the UTF-8 flag or target version. createUpdateHints returns a new, empty
 * SchemaUpdateHints, and insertContent writes nothing.
 */
package palio.connectors.schema.factories;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SchemaUpdateHints;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumnDataType;

public class PalioConfigScriptFactory extends AutomaticScriptFactory
{
    protected SchemaUpdateHints createUpdateHints(final int fromVersion)
    {
        return new SchemaUpdateHints();
    }

    public void insertContent(final SQLConnector connector, final int fromVersion) throws PalioException
    {
    }

    protected DatabaseSchema createSchema(final boolean utf8DB, final int toVersion)
    {
        final DatabaseSchema schema = new DatabaseSchema();
        final Table table = schema.createTable("P_CONFIG");

        table.addPrimaryColumn("Name", TableColumnDataType.v(32), "PCon_Nam_PK");
        table.addColumn("Value", TableColumnDataType.v(256), false, null);

        return schema;
    }
}
