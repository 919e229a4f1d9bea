/*
 * Turns schema operations into DB2 SQL text queued on an SQLBatch, and builds a DatabaseSchema by
 * reading the DB2 catalog views. resolveDBType maps a column data type to DB2 column syntax for
 * the create and alter methods, and resolvePalioType maps DB2 type names back when scanning. After
 * each table alteration statement a reorganization call is queued. scanDatabase runs its catalog
 * reads in a fixed order: first tables, then columns, keys, indexes and sequences, because each
 * later step looks up tables and constraints the earlier steps stored in the target.
 */
package palio.connectors.schema.generators;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLConnector;
import palio.connectors.schema.ConstraintType;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.MultiColumnConstraint;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumn;
import palio.connectors.schema.TableColumnDataType;

public class DB2SQLGenerator extends AbstractSQLGenerator {

    private final boolean DB2TabLenExt;
    /**
     * When set, createTable ends each create table statement with a unicode CCSID clause.
     */
    private final boolean utf8DB;

    public DB2SQLGenerator(boolean DB2TabLenExt, boolean utf8DB) {
        this.DB2TabLenExt = DB2TabLenExt;
        this.utf8DB = utf8DB;
    }

    /**
     * Appends the DB2 type, plus a default clause where the type supports one, to buf.
     * BINARY_LARGE and TEXT_LARGE drop any default value, and a data type with no case here
     * appends nothing. Defaults other than booleans and NOW are appended with their toString form,
     * so any quoting must already be part of the value.
     */
    private void resolveDBType(StringBuilder buf, TableColumnDataType dataType, Object defaultValue) {
        switch (dataType.getDataType()) {
            case BINARY_VARIABLE:
                buf.append("blob(").append(dataType.getSize()).append(')');
                if (defaultValue != null) {
                    buf.append(" default ").append(defaultValue);
                }
                break;
            case BINARY_LARGE:
                buf.append("blob");
                break;
            case BOOLEAN:
                buf.append("char(1)");
                if (defaultValue != null) {
                    // Anything other than Boolean.TRUE, including Boolean.FALSE or a string,
                    // becomes 'N'.
                    if (Boolean.TRUE.equals(defaultValue)) {
                        buf.append(" default 'Y'");
                    } else {
                        buf.append(" default 'N'");
                    }
                }
                break;
            case DATE:
                buf.append("timestamp");
                if (defaultValue != null) {
                    // NOW is compared by identity, so only that exact marker object becomes
                    // current timestamp.
                    buf.append(" default ").append(defaultValue == DatabaseSchema.NOW ? "current timestamp" : defaultValue);
                }
                break;
            case NUMBER:
                // Integer.MAX_VALUE means an unknown size or scale; scanTableColumns produces it
                // for non-numeric catalog values. Examples: size 10 and scale 2 give
                // decimal(10,2), scale 0 gives decimal(10), and an unknown scale gives plain
                // decimal.
                if ((dataType.getSize() == Integer.MAX_VALUE) || (dataType.getScale() == Integer.MAX_VALUE)) {
                    buf.append("decimal");
                } else if (dataType.getScale() == 0) {
                    buf.append("decimal(").append(dataType.getSize()).append(')');
                } else {
                    buf.append("decimal(").append(dataType.getSize()).append(',').append(dataType.getScale()).append(')');
                }
                if (defaultValue != null) {
                    buf.append(" default ").append(defaultValue);
                }
                break;
            case TEXT_FIXED:
                buf.append("char(").append(dataType.getSize()).append(')');
                if (defaultValue != null) {
                    buf.append(" default ").append(defaultValue);
                }
                break;
            case TEXT_LARGE:
                buf.append("clob");
                break;
            case TEXT_VARIABLE:
                buf.append("varchar(").append(dataType.getSize()).append(')');
                if (defaultValue != null) {
                    buf.append(" default ").append(defaultValue);
                }
                break;
        }
    }

    /**
     * Maps a DB2 catalog type name, in any letter case, to a schema type and returns null for
     * unknown names; scanTableColumns fails on that null. No branch produces a boolean, so a
     * BOOLEAN column created as char(1) reads back as the fixed-text type c(1).
     */
    private TableColumnDataType resolvePalioType(String type, int length, int scale) {
        type = type.toLowerCase();
        if (type.startsWith("varchar")) {
            return TableColumnDataType.v(length);
        } else if (type.equals("decimal")) {
            return TableColumnDataType.n(length, scale);
        } else if (type.equals("character")) {
            return TableColumnDataType.c(length);
        } else if (type.equals("timestamp")) {
            return TableColumnDataType.d();
        } else if (type.equals("clob")) {
            return TableColumnDataType.clob();
        } else if (type.equals("blob")) {
            return TableColumnDataType.blob();
        } else if (type.equals("raw")) {
            return TableColumnDataType.r(length);
        } else {
            return null;
        }
    }

    @Override
    public void createTable(SQLBatch sqls, Table table) {
        StringBuilder query = new StringBuilder(1024);
        List<TableIndex> indexes = new LinkedList<TableIndex>();

        query.append("create table ").append(table.getName()).append(" (");
        for (TableColumn col : table.getColumns().values()) {
            query.append("\n\t").append(col.getName()).append(' ');
            resolveDBType(query, col.getDataType(), col.getDefaultValue());
            if (col.isNotNull()) {
                query.append(" not null");
            }
            if (col.getPrimaryKeyConstraintName() != null) {
                query.append(" constraint ").append(col.getPrimaryKeyConstraintName()).append(" primary key");
                // Each single-column primary or unique key gets its own unique index named after
                // its constraint; foreign keys get none.
                indexes.add(new TableIndex(col.getPrimaryKeyConstraintName(), col.getName(), true));
            }
            if (col.getUniqueKeyConstraintName() != null) {
                query.append(" constraint ").append(col.getUniqueKeyConstraintName()).append(" unique");
                indexes.add(new TableIndex(col.getUniqueKeyConstraintName(), col.getName(), true));
            }
            if (col.getForeignKeyConstraintName() != null) {
                query.append(" constraint ").append(col.getForeignKeyConstraintName());
                query.append(" references ").append(col.getReferenceTarget().getSQL());
            }
            query.append(',');
        }
        // Cuts the comma left after the last column definition.
        query.setLength(query.length() - 1);
        query.append("\n)");

        if (utf8DB) {
            query.append(" ccsid unicode");
        }

        sqls.add(query.toString());
        // Clearing the builder here has no effect on the statement already added, because toString
        // has already copied its text.
        query.setLength(0);

        // create indexes
        for (TableIndex index : indexes) {
            createUniqueIndex(sqls, index.name, table.getName(), index.columns);
        }
        for (MultiColumnConstraint key : table.getUniqueMultiKeys()) {
            createUniqueIndex(sqls, key.getConstraintName(), table.getName(), key.getColumnsSQL());
        }
    }

    @Override
    public void createSequence(SQLBatch sqls, String name) {
        sqls.add("create sequence " + name + " start with 1");
    }

    /**
     * DB2 can leave a table in reorg-pending state after some alter table statements, so every
     * alteration in this class queues this admin_cmd reorg call right after its own statements.
     */
    private void reorgTable(SQLBatch sqls, String table) {
        sqls.add("call sysproc.admin_cmd('reorg table " + table + "')");
    }

    @Override
    public void alterTableAddKey(SQLBatch sqls, String table, ConstraintType constraintType, String constraintName, String columns, String additional) {
        if (constraintType == ConstraintType.UniqueKey) {
            createUniqueIndex(sqls, constraintName, table, columns);
        } else {
            StringBuilder query = new StringBuilder(256);
            query.append("alter table ").append(table).append(" add constraint ").append(constraintName);
            switch (constraintType) {
                case ForeingKey:
                    query.append(" foreign key(").append(columns).append(") references ").append(additional);
                    break;
                case PrimaryKey:
                    // The primary key keyword comes from the constraint type's value, which the
                    // code expects to begin with its own leading space.
                    query.append(constraintType.getValue()).append('(').append(columns).append(')');
                    createUniqueIndex(sqls, constraintName, table, columns);
                    break;
            }
            sqls.add(query.toString());
            reorgTable(sqls, table);
        }
    }

    @Override
    public void alterTableDropKey(SQLBatch sqls, String table, ConstraintType constraintType, String constraintName) {
        StringBuilder query = new StringBuilder(128);
        query.append("alter table ").append(table);

        switch (constraintType) {
            case ForeingKey:
                query.append(" drop foreign key ").append(constraintName);
                break;
            case PrimaryKey:
                query.append(" drop primary key");
                break;
            case UniqueKey:
                query.append(" drop constraint ").append(constraintName);
                break;
        }
        sqls.add(query.toString());
        reorgTable(sqls, table);
    }

    @Override
    public void alterTableAddColumn(SQLBatch sqls, String table, String column, TableColumnDataType dataType, Object defaultValue, boolean notNull) {
        StringBuilder query = new StringBuilder(256);

        query.append("alter table ").append(table).append(" add ").append(column).append(' ');
        resolveDBType(query, dataType, defaultValue);
        if (notNull) {
            query.append(" not null");
        }

        sqls.add(query.toString());
        reorgTable(sqls, table);
    }

    @Override
    public void alterTableAlterColumn(SQLBatch sqls, String table, String column, TableColumnDataType dataType, Object defaultValue, boolean changeNotNull, boolean shouldBeNotNull) {
        StringBuilder query = new StringBuilder(256);

        if (dataType != null) {
            query.append("alter table ").append(table).append(" alter column ").append(column).append(" set data type ");
            StringBuilder type = new StringBuilder(64);
            resolveDBType(type, dataType, defaultValue);
            // Only the first occurrence counts; a type without a default yields -1 and a single
            // statement.
            int def = type.indexOf(" default ");
            query.append(def < 0 ? type.toString() : type.substring(0, def));
            sqls.add(query.toString());
            // substring(def) starts with the space, so the result reads "set default ...".
            if (def >= 0) {
                sqls.add("alter table " + table + " alter column " + column + " set" + type.substring(def));
            }
        }

        if (changeNotNull) {
            // Reuses the builder, which still holds the type-change statement that was already
            // queued.
            query.setLength(0);
            query.append("alter table ").append(table).append(" alter column ").append(column);
            if (shouldBeNotNull) {
                query.append(" set not null");
            } else {
                query.append(" drop not null");
            }
            sqls.add(query.toString());
        }

        reorgTable(sqls, table);
    }

    @Override
    public void alterTableSetNotNull(SQLBatch sqls, String table, String column, TableColumnDataType currentDataType, Object currentDefaultValue, boolean notNull) {
        sqls.add("alter table " + table + " alter column " + column + (notNull ? " set not null" : " drop not null"));
        reorgTable(sqls, table);
    }

    @Override
    public void alterTableDropColumn(SQLBatch sqls, String table, String column) {
        // The drop statement comes from the parent class; only the reorg is added here.
        super.alterTableDropColumn(sqls, table, column);
        reorgTable(sqls, table);
    }

    private void createUniqueIndex(SQLBatch sqls, String name, String tableName, String columns) {
        sqls.add("create unique index " + name + " on " + tableName + "(" + columns + ")");
    }

    @Override
    public void dropSequence(SQLBatch sqls, String sequenceToDrop) {
        sqls.add("drop sequence " + sequenceToDrop);
    }

    @Override
    public void dropTable(SQLBatch sqls, String tableToDrop) {
        sqls.add("drop table " + tableToDrop);
    }
    /**
     * Catalog queries used by scanDatabase. In SELECT_COLUMNS, LENGTH is repeated, so the fields
     * scanTableColumns reads are at positions 0 to 4, 7 and 8. The two key-column queries and
     * SELECT_COLUMNS_FOR_INDEX take the constraint or index name as their only parameter.
     */
    private static final String SELECT_TABLES = "select TABNAME from SYSCAT.TABLES where TYPE='T' AND OWNERTYPE='U'",
            SELECT_COLUMNS = "SELECT COLNAME, TABNAME,TYPENAME,LENGTH,SCALE,LENGTH,LENGTH,NULLS,DEFAULT from SYSCAT.COLUMNS",
            SELECT_PRIMARY_KEYS = "select CONSTNAME, TABNAME from SYSCAT.TABCONST where TYPE='P'",
            SELECT_UNIQUE_KEYS = "select CONSTNAME, TABNAME from SYSCAT.TABCONST where TYPE='U'",
            SELECT_FOREIGN_KEYS = "select CONSTNAME, TABNAME, REFKEYNAME, DELETERULE from SYSCAT.REFERENCES",
            SELECT_COLUMNS_FOR_CONSTRAINT = "select COLNAME, TABNAME from SYSCAT.KEYCOLUSE where CONSTNAME = ?",
            SELECT_INDEXES = "select INDNAME, TABNAME, UNIQUERULE from SYSCAT.INDEXES",
            SELECT_COLUMNS_FOR_INDEX = "select COLNAME from SYSCAT.INDEXCOLUSE where INDNAME = ?",
            SELECT_SEQUENCES = "select SEQNAME from SYSCAT.SEQUENCES";

    /**
     * Adds a column to each scanned table for every catalog column row. Rows for tables that
     * scanTables did not put in the target are ignored, so the table filter also limits the
     * columns.
     */
    private void scanTableColumns(SQLConnector connector, final DatabaseSchema target) throws PalioException {
        connector.fastRead(new SQLConnectable.QueryReader() {

            private int size(Object value) {
                // Null or other non-numeric catalog values become Integer.MAX_VALUE, which
                // resolveDBType then writes without a size.
                return value instanceof Number ? ((Number) value).intValue() : Integer.MAX_VALUE;
            }

            @Override
            public void read(Object[] row) throws PalioException {
                 // Names are uppercased before the table lookup and before being stored.
                 String columnName = ((String) row[0]).toUpperCase(),
                 tableName = ((String) row[1]).toUpperCase();
                 Table table = target.getTables().get(tableName);
                 if (table == null) {
                     return;
                 }
                 TableColumnDataType palioType = resolvePalioType((String) row[2], size(row[3]), size(row[4]));
                 if (palioType == null) {
                     throw new PalioException("Live updated failed. Unrecognized column type of " + table.getName() + "." + columnName + ": " + row[2]);
                 }
                 // A column is not null unless NULLS is "Y"; the catalog DEFAULT text is stored
                 // unchanged as the default value.
                 table.addColumn(columnName, palioType, !("Y".equals(row[7])), row[8]);
            }
        }, SELECT_COLUMNS);
    }

    @Override
    public DatabaseSchema scanDatabase(final SQLConnector connector, final SQLScannerFilter filter) throws PalioException {
        final DatabaseSchema target = new DatabaseSchema();
        DatabaseScanningSupport.scanTables(connector, target, SELECT_TABLES, filter);
        scanTableColumns(connector, target);
        DatabaseScanningSupport.scanPrimaryKeys(connector, target, SELECT_PRIMARY_KEYS, SELECT_COLUMNS_FOR_CONSTRAINT);
        DatabaseScanningSupport.scanUniqueKeys(connector, target, SELECT_UNIQUE_KEYS, SELECT_COLUMNS_FOR_CONSTRAINT);
        // The same key-column query serves both sides of a foreign key.
        DatabaseScanningSupport.scanForeignKeys(connector, target, SELECT_FOREIGN_KEYS, SELECT_COLUMNS_FOR_CONSTRAINT, SELECT_COLUMNS_FOR_CONSTRAINT, "C");

        // scan indexes
        connector.fastRead(new SQLConnectable.QueryReader() {

            @Override
            public void read(Object[] row) throws PalioException {
                String indexName = ((String) row[0]).toUpperCase(),
                        tableName = ((String) row[1]).toUpperCase();

                Table table = target.getTables().get(tableName);
                if (table == null) {
                    return;
                }

                final List<String> columns = new ArrayList<String>(3);
                // Any UNIQUERULE except D (duplicates allowed) counts as unique, so indexes that
                // back primary keys are unique too.
                boolean unique = !"D".equalsIgnoreCase((String) row[2]);

                // Runs one nested query per index to collect its columns in catalog order.
                connector.fastRead(new SQLConnectable.QueryReader() {

                    @Override
                    public void read(Object[] inner) throws PalioException {
                        columns.add(((String) inner[0]).toUpperCase());
                    }
                }, SELECT_COLUMNS_FOR_INDEX, indexName);

                if (columns.isEmpty()) {
                    return;
                }
                // A single-column index always records its name on the column. It becomes a unique
                // key only when the column has no primary or unique key yet, so the indexes DB2
                // creates for those keys are not recorded twice.
                if (columns.size() == 1) {
                    TableColumn column = table.getColumns().get(columns.get(0));
                    column.setIndexName(indexName);
                    if (unique && (column.getPrimaryKeyConstraintName() == null) && (column.getUniqueKeyConstraintName() == null)) {
                        column.setUniqueKeyConstraintName(indexName);
                    }
                } else {
                    // Non-unique multi-column indexes are not recorded. A unique one is added as a
                    // unique multi-key only when no existing unique multi-key or primary multi-key
                    // is compatible with it.
                    if (unique) {
                        MultiColumnConstraint uniqueKeyExtractedFromIndex = new MultiColumnConstraint(indexName, columns);
                        boolean foundCompatible = false;
                        for (MultiColumnConstraint realUniqueKey : table.getUniqueMultiKeys()) {
                            if (realUniqueKey.isCompatibleWith(uniqueKeyExtractedFromIndex)) {
                                foundCompatible = true;
                            }
                        }
                        if ((table.getPrimaryMultiKey() != null) && table.getPrimaryMultiKey().isCompatibleWith(uniqueKeyExtractedFromIndex)) {
                            foundCompatible = true;
                        }
                        if (!foundCompatible) {
                            table.getUniqueMultiKeys().add(uniqueKeyExtractedFromIndex);
                        }
                    }
                }
            }
        }, SELECT_INDEXES);
        // Sequences do not depend on tables, but the same filter is applied to them.
        DatabaseScanningSupport.scanSequences(connector, target, SELECT_SEQUENCES, filter);
        return target;
    }
}
