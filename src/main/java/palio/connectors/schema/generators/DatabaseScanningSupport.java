/*
 * Fills a DatabaseSchema from the rows of metadata queries run through SQLConnector.fastRead,
 * where each anonymous reader gets one row as an Object array. Tables have to be scanned before
 * the key scans, because those look tables up by upper-cased name and silently skip constraints
 * whose table is absent. Primary and unique scans map each constraint to its table, then query
 * that constraint's columns and attach them to the column or the table. Foreign key scanning
 * resolves the owning column, then the referenced table and column through a second query, and
 * ends with updateReferences.
 */
package palio.connectors.schema.generators;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLConnector;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.ReferenceTarget;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumn;

/**
 * Helpers that fill a database schema from the results of metadata queries.
 */
class DatabaseScanningSupport {
    /**
     * Internal method to scan tables from database and construct table object on
     * target.
     * @param connector Connector available through this object
     * @param target target database schema map
     * @param tableNamesQuery query to read tables
     * @throws PalioException thrown by delegate implementation
     */
    static void scanTables(SQLConnector connector, final DatabaseSchema target, String tableNamesQuery, final SQLScannerFilter filter) throws PalioException {
        // fastRead calls read once per result row; data[0] is upper-cased before filtering, so the
        // filter and createTable both see the same name regardless of the case the database
        // returns.
        connector.fastRead(new SQLConnectable.QueryReader() {
            public void read(Object[] data) throws PalioException {
                String tableName = ((String) data[0]).toUpperCase();
                if (filter.includeTable(tableName)) {
                    target.createTable(tableName);
                }
            }
        }, tableNamesQuery);
    }

    static void scanPrimaryKeys(SQLConnector connector, final DatabaseSchema target, String primaryKeysQuery, String columnsForConstraintQuery) throws PalioException {
        // A TreeMap runs the later per-constraint queries in constraint name order; if a
        // constraint name appears twice, the last row's table is kept.
        final Map<String, Table> constraintToTable = new TreeMap<String, Table>();
        connector.fastRead(new SQLConnectable.QueryReader() {
            public void read(Object[] data) throws PalioException {
                String constraintName = ((String) data[0]).toUpperCase();
                String tableName = ((String) data[1]).toUpperCase();
                Table table = target.getTables().get(tableName);
                if (null == table) {
                    // shouldn't happen
                    return;
                }
                constraintToTable.put(constraintName, table);
            }
        }, primaryKeysQuery);

        // Each constraint runs columnsForConstraintQuery with the constraint name as its
        // parameter, and the columns are collected in the order the query returns them.
        for (final Map.Entry<String, Table> entry : constraintToTable.entrySet()) {
            final List<TableColumn> columns = new ArrayList<TableColumn>(3);
            connector.fastRead(new SQLConnectable.QueryReader() {
                public void read(Object[] data) throws PalioException {
                    String columnName = ((String) data[0]).toUpperCase();
                    columns.add(entry.getValue().getColumns().get(columnName));
                }
            }, columnsForConstraintQuery, entry.getKey());
            if (columns.isEmpty()) {
                // shouldn't happen
                continue;
            }
            // A single column carries the constraint name itself; with two or more, for example
            // PK_X over A and B, the key is stored on the table with the column list in query
            // order.
            if (columns.size() == 1) {
                columns.get(0).setPrimaryKeyConstraintName(entry.getKey());
            } else {
                entry.getValue().setPrimaryMultiKey(entry.getKey(), columns);
            }
        }
    }

    static void scanUniqueKeys(SQLConnector connector, final DatabaseSchema target, String uniqueKeysQuery, String columnsForConstraintQuery) throws PalioException {
        // Same two-phase pass as primary keys: map unique constraints to tables, then read each
        // constraint's columns.
        final Map<String, Table> constraintToTable = new TreeMap<String, Table>();
        connector.fastRead(new SQLConnectable.QueryReader() {
            public void read(Object[] data) throws PalioException {
                String constraintName = ((String) data[0]).toUpperCase();
                String tableName = ((String) data[1]).toUpperCase();
                Table table = target.getTables().get(tableName);
                if (null == table) {
                    // shouldn't happen
                    return;
                }
                constraintToTable.put(constraintName, table);
            }
        }, uniqueKeysQuery);

        for (final Map.Entry<String, Table> entry : constraintToTable.entrySet()) {
            final List<TableColumn> columns = new ArrayList<TableColumn>(3);
            connector.fastRead(new SQLConnectable.QueryReader() {
                public void read(Object[] data) throws PalioException {
                    String columnName = ((String) data[0]).toUpperCase();
                    columns.add(entry.getValue().getColumns().get(columnName));
                }
            }, columnsForConstraintQuery, entry.getKey());
            if (columns.isEmpty()) {
                // shouldn't happen
                continue;
            }
            // A multi-column unique key goes through addUniqueMultiKey, while the primary key pass
            // uses setPrimaryMultiKey.
            if (columns.size() == 1) {
                columns.get(0).setUniqueKeyConstraintName(entry.getKey());
            } else {
                entry.getValue().addUniqueMultiKey(entry.getKey(), columns);
            }
        }
    }

    static void scanForeignKeys(SQLConnector connector, final DatabaseSchema target, final String foreignKeysQuery, final String columnsForFKConstraintQuery, final String columnsForPKAndUQConstraintQuery, final String deleteCascadeRule) throws PalioException {
        // RefData carries the owning table, the referenced constraint name and the cascade flag
        // from the first query into the per-constraint loop.
        final Map<String, RefData> constraintToTable = new TreeMap<String, RefData>();
        connector.fastRead(new SQLConnectable.QueryReader() {
            public void read(Object[] data) throws PalioException {
                // row: constraint name, table name, referenced constraint name, delete rule
                String constraintName = ((String) data[0]).toUpperCase();
                String tableName = ((String) data[1]).toUpperCase();
                Table table = target.getTables().get(tableName);
                if (null == table) {
                    // shouldn't happen
                    return;
                }
                RefData refData = new RefData();
                refData.table = table;
                // The flag is true only when the row's delete rule equals deleteCascadeRule
                // ignoring case; for example, "cascade" against "CASCADE" gives true, and "NO
                // ACTION" gives false.
                refData.onDeleteCascade = deleteCascadeRule.equalsIgnoreCase((String) data[3]);
                refData.refConstraintName = ((String) data[2]).toUpperCase();
                constraintToTable.put(constraintName, refData);
            }
        }, foreignKeysQuery);

        for (Map.Entry<String, RefData> entry : constraintToTable.entrySet()) {


            // NOTE: this class must contain final or by ref pointers,
            // finalized pointers to internal data
            final TableColumn[] column = new TableColumn[]{null};

            final RefData refData = entry.getValue();

            // One-element arrays let the readers hand results back out; every row overwrites
            // column[0], so when several rows come back the last column returned wins.
            connector.fastRead(new SQLConnectable.QueryReader() {
                public void read(Object[] data) throws PalioException {
                    String columnName = ((String) data[0]).toUpperCase();
                    column[0] = refData.table.getColumns().get(columnName);
                }
            }, columnsForFKConstraintQuery, entry.getKey());
            if (column[0] == null) {
                // shouldn't happen
                continue;
            }

            final String[] refTable = new String[]{null};
            final String[] refColumn = new String[]{null};

            // The referenced primary or unique constraint yields its column name in data[0] and
            // its table in data[1]; as above, the last row wins.
            connector.fastRead(new SQLConnectable.QueryReader() {
                public void read(Object[] data) throws PalioException {
                    refColumn[0] = ((String) data[0]).toUpperCase();
                    refTable[0] = ((String) data[1]).toUpperCase();
                }
            }, columnsForPKAndUQConstraintQuery, refData.refConstraintName);
            // If the referenced constraint returns no rows, both arrays stay null and this foreign
            // key is not recorded.
            if (refColumn[0] == null || refTable[0] == null) {
                // shouldn't happen
                continue;
            }

            // The target is stored under the upper-cased referenced table and column names, not as
            // object links.
            column[0].setForeignKeyConstraintName(entry.getKey(), new ReferenceTarget(refTable[0], refColumn[0], refData.onDeleteCascade));
        }
        // updateReferences runs once, after every foreign key in the loop has been set, so it
        // works on the complete set of ReferenceTargets.
        target.updateReferences();
    }

    /**
     * Sequences are scanned the same way as tables: data[0] is upper-cased, passed through
     * includeSequence, and created only if accepted.
     */
    static void scanSequences(SQLConnector connector, final DatabaseSchema target, String sequencesQuery, final SQLScannerFilter filter) throws PalioException {
        connector.fastRead(new SQLConnectable.QueryReader() {
            public void read(Object[] data) throws PalioException {
                String sequenceName = ((String) data[0]).toUpperCase();
                if (filter.includeSequence(sequenceName)) {
                    target.createSequence(sequenceName);
                }
            }
        }, sequencesQuery);
    }
}
