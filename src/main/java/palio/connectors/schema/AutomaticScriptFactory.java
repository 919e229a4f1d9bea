package palio.connectors.schema;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.SQLPalioConnector;
import palio.connectors.schema.generators.AbstractSQLGenerator;
import palio.connectors.schema.generators.DefaultScannerFilter;
import palio.connectors.schema.generators.SQLScannerFilter;

/**
 * Base class specifying generic factory interface to produce scripts modifying/creating a database schema.
 */
public abstract class AutomaticScriptFactory
{
protected abstract SchemaUpdateHints createUpdateHints(int fromVersion);
protected abstract DatabaseSchema createSchema(boolean useUTF8Tables, int toVersion);
public abstract void insertContent(SQLConnector conn, int toVersion) throws PalioException;
public static final int MAX_DECIMAL = 31;
/**
 * A distinct instance, so no real default value can be identical to it.
 */
public static final Object NO_DEFAULT = new Object();

    /** Convenience method doing an update or insert of a row.
     * @param conn The connector to use for updating the database
     * @param insertString The insert string to use if no row exists in the database yet
     * @param updateString The update string to use if the row exists in the database
     * @param columnList The select query checking whether the row exists
     */
    protected void insertOrUpdateIfExists(SQLConnector conn, String insertString, String updateString, String columnList) throws PalioException
    {
        // A null result from the probe query means no row, so the insert is chosen.
        conn.write(conn.readLine(columnList) == null ? insertString : updateString);
    }
    
    /** Convenience method doing an update or insert of a row.
     * @param conn The connector to use for updating the database
     * @param table The table that will be searched and optionally updated
     * @param idColumn The column name to use for identifying an existing row
     * @param idValue The value of the identifying column
     * @param columns These columns/value pairs will be used for updating/inserting
     */
    protected void insertOrUpdateIfExists(SQLConnector conn, String table, String idColumn, String idValue, String... columns) throws PalioException
    {
        // Capacity 24 is the fixed text: "select 1 from " (14) + " where " (7) + " = " (3).
        StringBuilder sel = new StringBuilder(24 + table.length() + idColumn.length() + idValue.length());
        sel.append("select 1 from ").append(table).append(" where ").append(idColumn).append(" = ").append(idValue);
        // A null first line means no row matched idValue.
        if(conn.readLine(sel.toString()) == null)
        {
            StringBuilder insert = new StringBuilder(64);
            insert.append("insert into ").append(table).append(" (").append(idColumn);
            // columns is read as name/value pairs: even indices are column names and odd indices
            // are values. Both are appended verbatim as SQL text, so values must already be SQL
            // literals.
            for(int i = 0; i < columns.length; i += 2)
                insert.append(", ").append(columns[i]);
            insert.append(") values (").append(idValue);
            // Values are emitted in the same pair order as the names above, so the insert's column
            // list and value list stay aligned.
            for(int i = 1; i < columns.length; i += 2)
                insert.append(", ").append(columns[i]);
            insert.append(")");
            conn.write(insert.toString());
        }
        else if(columns.length > 0)
        {
            // Reached only when the row exists and there are pairs. With no pairs, an existing row
            // is left untouched.
            StringBuilder update = new StringBuilder(64);
            update.append("update ").append(table).append(" set ");
            boolean prev = false;
            for(int i = 0; i < columns.length; i += 2)
            {
                if(prev)
                    update.append(',');
                // Reads columns[i + 1], so an odd-length columns array fails here with an index
                // out of bounds.
                update.append(columns[i]).append(" = ").append(columns[i + 1]);
                prev = true;
            }
            update.append(" where ").append(idColumn).append(" = ").append(idValue);
            conn.write(update.toString());
        }
    }
    
    public void generateCreateScript(AbstractSQLGenerator generator, SQLBatch destination, boolean useUTF8Tables, int toVersion, ScriptGenerationConfiguration conf)
    {
        DatabaseSchema schema = createSchema(useUTF8Tables, toVersion);
        // -1 as the source version, since a create script starts from no schema.
        AutomaticScriptGenerator.generateCreateScript(schema, generator, destination, createUpdateHints(-1), conf);
    }

    public void generateUpdateScript(AbstractSQLGenerator generator, SQLBatch destination, boolean useUTF8Tables, int fromVersion, int toVersion, ScriptGenerationConfiguration conf)
    {
        DatabaseSchema oldSchema = createSchema(useUTF8Tables, fromVersion);
        DatabaseSchema newSchema = createSchema(useUTF8Tables, toVersion);
        AutomaticScriptGenerator.generateUpdateScript(oldSchema, newSchema, null, generator, destination, createUpdateHints(fromVersion), conf);
    }

    public void generateLiveUpdateScript(SQLPalioConnector conn, SQLBatch destination, boolean useUTF8Tables, int fromVersion, int toVersion, ScriptGenerationConfiguration conf) throws PalioException
    {
        AbstractSQLGenerator generator = conn.getGenerator();
        DatabaseSchema desiredSchema = null;
        // With fromVersion 0 or below there is no prior schema. The scan is then filtered by the
        // final schema only, and the old schema passed on is null.
        if(fromVersion > 0)
            desiredSchema = createSchema(useUTF8Tables, fromVersion);
        DatabaseSchema finalSchema = createSchema(useUTF8Tables, toVersion);
        SQLScannerFilter filter = desiredSchema != null ? new DefaultScannerFilter(desiredSchema, finalSchema) : new DefaultScannerFilter(finalSchema);
        DatabaseSchema realSchema = generator.scanDatabase(conn, filter);
        if(realSchema != null)
            AutomaticScriptGenerator.generateUpdateScript(desiredSchema, finalSchema, realSchema, generator, destination, createUpdateHints(fromVersion), conf);
        else
            AutomaticScriptGenerator.generateUpdateScript(desiredSchema, finalSchema, null, generator, destination, createUpdateHints(fromVersion), conf);
    }
}
