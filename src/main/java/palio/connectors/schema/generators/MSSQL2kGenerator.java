/*
 * Builds SQL Server DDL statements into an SQLBatch from the schema model, and reads a live
 * database's catalog back into a fresh DatabaseSchema. resolveDBType turns a model data type into
 * column type text for createTable, alterTableAddColumn and alterTableAlterColumn, and
 * resolvePalioType maps catalog type names the other way while columns are scanned. scanDatabase
 * must keep its order of tables, then columns, then keys, then indexes, because each later step
 * looks up tables or columns that an earlier step registered in the target schema.
 */
package palio.connectors.schema.generators;

import palio.Logger;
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

public class MSSQL2kGenerator extends AbstractSQLGenerator {

    @Override
    public boolean areConstraintsViolateColumnDataTypeChange() {
        return true;
    }

    /**
     * Appends the column type, plus a default clause where the type supports one, to buf.
     * BINARY_LARGE and TEXT_LARGE never get a default, even when defaultValue is non-null. A type
     * matched by no case appends nothing, which would leave the caller's statement without a type.
     */
    private void resolveDBType(StringBuilder buf, TableColumnDataType dataType, Object defaultValue) {
        switch (dataType.getDataType()) {
            case BINARY_VARIABLE: {
                buf.append("varbinary(").append(dataType.getSize()).append(')');
                if (defaultValue != null)
                    buf.append(" default ").append(defaultValue);
            } return;
            case BINARY_LARGE: {
                buf.append("image");
            } return;
            case BOOLEAN: {
                buf.append("char(1)");
                if (defaultValue != null) {
                    // The comparison is by reference, so only the Boolean.TRUE instance yields
                    // 'Y'. Any other non-null default, including a separately created true
                    // Boolean, yields 'N'.
                    if (defaultValue == Boolean.TRUE)
                        buf.append(" default 'Y'");
                    else
                        buf.append(" default 'N'");
                }
            } return;
            case DATE: {
                buf.append("datetime");
                if (defaultValue != null)
                    buf.append(" default ").append(defaultValue == DatabaseSchema.NOW ? "getdate()" : defaultValue);
            } return;
            case NUMBER: {
                // Integer.MAX_VALUE in size or scale marks an unbounded number. This is the value
                // that scanTableColumns substitutes when the catalog gives no precision or scale.
                if (dataType.getSize() == Integer.MAX_VALUE || dataType.getScale() == Integer.MAX_VALUE) {
                    buf.append("numeric");
                } else {
                    // A scale of 0 drops the scale part, so size 10 with scale 0 gives
                    // numeric(10), while size 10 with scale 2 gives numeric(10,2).
                    if (dataType.getScale() == 0)
                        buf.append("numeric(").append(dataType.getSize()).append(')');
                    else
                        buf.append("numeric(").append(dataType.getSize()).append(',').append(dataType.getScale()).append(')');
                }
                if (defaultValue != null)
                    buf.append(" default ").append(defaultValue);
            } return;
            case TEXT_FIXED: {
                buf.append("char(").append(dataType.getSize()).append(')');
                if (defaultValue != null)
                    buf.append(" default ").append(defaultValue);
            } return;
            case TEXT_LARGE: {
                buf.append("text COLLATE Polish_CI_AS");
            } return;
            case TEXT_VARIABLE: {
                buf.append("varchar(").append(dataType.getSize()).append(") COLLATE Polish_CI_AS");
                if (defaultValue != null)
                    buf.append(" default ").append(defaultValue);
            } return;
        }
    }

    /**
     * Maps a catalog DATA_TYPE name, matched case-insensitively, to a model type and picks which
     * size argument applies: text length for character and binary types, precision and scale for
     * the numeric kinds. It returns null for any name not listed, for example float or bit, and
     * scanTableColumns turns that null into an exception.
     */
    private TableColumnDataType resolvePalioType(String type, int numberPrecision, int numberScale, int textLength) {
        type = type.toLowerCase();
        // Prefix tests accept sized spellings such as varchar(50). The char and nchar tests below
        // use equality, so varchar never falls through to the fixed-text branch.
        if (type.startsWith("varchar") || type.startsWith("nvarchar")) {
            return TableColumnDataType.v(textLength);
        }
        if (type.startsWith("binary") || type.startsWith("varbinary")) {
            return TableColumnDataType.r(textLength);
        }
        if (type.equals("numeric") || type.equals("int") || type.equals("bigint") || type.equals("tinyint") || type.equals("smallint")) {
            return TableColumnDataType.n(numberPrecision, numberScale);
        }
        if (type.equals("char") || type.equals("nchar")) {
            return TableColumnDataType.c(textLength);
        }
        if (type.startsWith("timestamp") || type.equals("datetime") || type.equals("smalldatetime")) {
            return TableColumnDataType.d();
        }
        if (type.equals("text") || type.equals("ntext")) {
            return TableColumnDataType.clob();
        }
        if (type.equals("image")) {
            return TableColumnDataType.blob();
        }
        return null;
    }

    @Override
    public void createTable(SQLBatch sqls, Table table) {
        // Produces one statement in which each column carries its own inline primary key, unique
        // and foreign key constraints, followed by the multi-column unique constraints. For column
        // A numeric(5) not null, this gives a line of the form A numeric(5) not null constraint
        // PK_X primary key.
        StringBuilder query = new StringBuilder(1024);
        query.append("create table ").append(table.getName()).append(" (");
        for (TableColumn col : table.getColumns().values()) {
            query.append("\n\t").append(col.getName()).append(' ');
            resolveDBType(query, col.getDataType(), col.getDefaultValue());
            if (col.isNotNull())
                query.append(" not null");
            if (col.getPrimaryKeyConstraintName() != null)
                query.append(" constraint ").append(col.getPrimaryKeyConstraintName()).append(" primary key");
            if (col.getUniqueKeyConstraintName() != null)
                query.append(" constraint ").append(col.getUniqueKeyConstraintName()).append(" unique");
            if (col.getForeignKeyConstraintName() != null)
                query.append(" constraint ").append(col.getForeignKeyConstraintName()).append(" references ").append(col.getReferenceTarget().getSQL());
            // A comma follows every column and every multi-column key, so one comma is always left
            // over before the closing parenthesis.
            query.append(',');
        }
        for (MultiColumnConstraint key : table.getUniqueMultiKeys()) {
            query.append(" constraint ").append(key.getConstraintName()).append(" unique");
            query.append('(').append(key.getColumnsSQL()).append(')');
            query.append(',');
        }
        query.setLength(query.length() - 1); // trim trailing comma
        query.append("\n)");
        sqls.add(query.toString());
        // Clearing the builder after use does not affect the string already added to the batch.
        query.setLength(0);
    }

    /**
     * Adds nothing to the batch, so sequence creation yields no statement here.
     */
    @Override
    public void createSequence(SQLBatch sqls, String name) {
    }

    @Override
    public void alterTableAddKey(SQLBatch sqls, String table, ConstraintType constraintType, String constraintName, String columns, String additional) {
        StringBuilder query = new StringBuilder(256);
        query.append("alter table ").append(table).append(" add constraint ").append(constraintName);
        switch (constraintType) {
            case PrimaryKey:
            case UniqueKey:
                // Primary and unique keys both append the constraint type's value directly after
                // the constraint name, followed by the parenthesised column list.
                query.append(constraintType.getValue()).append('(').append(columns).append(')');
                break;
            case ForeingKey:
                // additional must already hold the referenced table and column text, because it is
                // appended as given after references.
                query.append(" foreign key(").append(columns).append(") references ").append(additional);
                break;
        }
        sqls.add(query.toString());
    }

    @Override
    public void alterTableDropKey(SQLBatch sqls, String table, ConstraintType constraintType, String constraintName) {
        StringBuilder query = new StringBuilder(128);
        // The constraint type is not used, because dropping a constraint by name has the same form
        // for every type.
        query.append("alter table ").append(table).append(" drop constraint ").append(constraintName);
        sqls.add(query.toString());
    }

    @Override
    public void alterTableAddColumn(SQLBatch sqls, String table, String column, TableColumnDataType dataType, Object defaultValue, boolean notNull) {
        StringBuilder query = new StringBuilder(256);
        query.append("alter table ").append(table).append(" add ").append(column).append(' ');
        resolveDBType(query, dataType, defaultValue);
        if (notNull)
            query.append(" not null");
        sqls.add(query.toString());
    }

    @Override
    public void alterTableAlterColumn(SQLBatch sqls, String table, String column, TableColumnDataType dataType, Object defaultValue, boolean changeNotNull,
            boolean shouldBeNotNull) {
        StringBuilder query = new StringBuilder(256);
        // The whole column definition is restated, type and default included, with an explicit
        // null or not null. changeNotNull has no effect; shouldBeNotNull alone decides that
        // clause.
        query.append("alter table ").append(table).append(" alter column ").append(column).append(' ');
        resolveDBType(query, dataType, defaultValue);
        if (shouldBeNotNull)
            query.append(" not null");
        else
            query.append(" null");
        sqls.add(query.toString());
    }

    @Override
    public void alterTableSetNotNull(SQLBatch sqls, String table, String column, TableColumnDataType currentDataType, Object currentDefaultValue, boolean notNull) {
        // Passes null as the default, so the rebuilt definition never has a default clause, and
        // currentDefaultValue is not applied.
        alterTableAlterColumn(sqls, table, column, currentDataType, null, true, notNull);
    }

    @Override
    public void dropSequence(SQLBatch sqls, String sequenceToDrop) {
    }

    @Override
    public void dropTable(SQLBatch sqls, String tableToDrop) {
        sqls.add("drop table " + tableToDrop);
    }

    private void scanTableColumns(SQLConnector connector, final DatabaseSchema target) throws PalioException {
        connector.fastRead(new SQLConnectable.QueryReader() {

            // A non-numeric catalog value, such as a null precision for a text column, becomes
            // Integer.MAX_VALUE, which resolveDBType later reads as unbounded.
            private int size(Object value) {
                return (value instanceof Number)?((Number)value).intValue():Integer.MAX_VALUE;
            }

            @Override
            public void read(Object[] row) throws PalioException {
                // Row positions follow the select list: 0 column name, 1 table name, 2 DATA_TYPE,
                // 3 to 5 precision, scale and character length, 6 IS_NULLABLE, 7 COLUMN_DEFAULT.
                // Names are upper-cased before lookup.
                String columnName = ((String)row[0]).toUpperCase();
                String tableName = ((String)row[1]).toUpperCase();
                Table table = target.getTables().get(tableName);
                // Columns of tables that the earlier table scan did not register in the target are
                // skipped.
                if (table == null) {
                    return;
                }
                TableColumnDataType palioType = resolvePalioType(
                        (String)row[2], size(row[3]), size(row[4]), size(row[5]));
                if (palioType == null) {
                    throw new PalioException("Live updated failed. Unrecognized column type of "+table.getName()+'.'+columnName+": "+row[2]);
                }
                // A column is not null unless IS_NULLABLE is exactly YES. The raw COLUMN_DEFAULT
                // text is passed as the default value.
                table.addColumn(columnName, palioType, !("YES".equals(row[6])), row[7]);
            }
        }, 
                "select COLUMN_NAME, TABLE_NAME, DATA_TYPE, NUMERIC_PRECISION, NUMERIC_SCALE, CHARACTER_MAXIMUM_LENGTH, IS_NULLABLE, COLUMN_DEFAULT from information_schema.COLUMNS");
    }

    /**
     * Selects user tables only, which are SYSOBJECTS rows of type U.
     */
    private static final String SELECT_TABLES = "select * from SYSOBJECTS where TYPE = 'U'";
    private static final String SELECT_COLUMNS = "select COLUMN_NAME, TABLE_NAME, DATA_TYPE, NUMERIC_PRECISION, NUMERIC_SCALE, CHARACTER_MAXIMUM_LENGTH, IS_NULLABLE, COLUMN_DEFAULT from information_schema.COLUMNS";
    /**
     * Returns an index name with its table only where a sysobjects row of the same name, with
     * xtype PK, belongs to that table. SELECT_UNIQUE_KEYS repeats this pattern with xtype UQ.
     */
    private static final String SELECT_PRIMARY_KEYS = "select i.name as index_name, o.name as table_name from sysindexes i join sysobjects o ON i.id = o.id join sysobjects pk ON i.name = pk.name AND pk.parent_obj = i.id AND pk.xtype = 'PK'";
    private static final String SELECT_UNIQUE_KEYS = "select i.name as index_name, o.name as table_name from sysindexes i join sysobjects o ON i.id = o.id join sysobjects pk ON i.name = pk.name AND pk.parent_obj = i.id AND pk.xtype = 'UQ'";
    private static final String SELECT_FOREIGN_KEYS = "SELECT f.name AS Constraint_name, OBJECT_NAME(f.parent_object_id) AS TableName, i.name AS RefeerencedConstraint, f.delete_referential_action_desc AS Delete_rule FROM sys.foreign_keys AS f LEFT JOIN sysindexes i ON i.id = f.referenced_object_id AND f.key_index_id = i.indid AND i.indid BETWEEN 1 AND 254 AND INDEXPROPERTY(i.id, i.name, 'IsStatistics') = 0 AND INDEXPROPERTY(i.id, i.name, 'IsHypothetical') = 0  ";
    /**
     * Parameterised by foreign key constraint name, this returns each referencing column together
     * with the name of the referenced table.
     */
    private static final String SELECT_COLUMNS_FOR_FK_CONSTRAINT = "SELECT COL_NAME(fc.parent_object_id,fc.parent_column_id) AS col_name, o.name AS tab_name FROM sys.foreign_keys AS f INNER JOIN sys.foreign_key_columns AS fc INNER JOIN sys.objects AS o ON o.OBJECT_ID = fc.referenced_object_id ON f.OBJECT_ID = fc.constraint_object_id where f.name = ? ";
    private static final String SELECT_COLUMNS_FOR_PK_AND_UQ_CONSTRAINT = "select c.name, o.name from sysindexes i join sysobjects o ON i.id = o.id join sysobjects pk ON i.name = pk.name AND pk.parent_obj = i.id join sysindexkeys ik on i.id = ik.id and i.indid = ik.indid join syscolumns c ON ik.id = c.id AND ik.colid = c.colid where i.name = ?";
    /**
     * Returns one row per index column, leaving out indexes that back primary keys or unique
     * constraints and indexes on tables marked as shipped with the server.
     */
    private static final String SELECT_INDEXES = "select ind.name,  t.name, col.name from  sys.indexes ind inner join sys.index_columns ic on ind.object_id = ic.object_id and ind.index_id = ic.index_id inner join sys.columns col on ic.object_id = col.object_id and ic.column_id = col.column_id inner join sys.tables t on ind.object_id = t.object_id where ind.is_primary_key = 0 and ind.is_unique_constraint = 0 and t.is_ms_shipped = 0 ";

    @Override
    public DatabaseSchema scanDatabase(SQLConnector connector, SQLScannerFilter filter) throws PalioException {
        DatabaseSchema target = new DatabaseSchema();
        // scan tables
        DatabaseScanningSupport.scanTables(connector, target, SELECT_TABLES, filter);
        // scan columns
        scanTableColumns(connector, target);
        // scan in detail
        DatabaseScanningSupport.scanPrimaryKeys(connector, target, SELECT_PRIMARY_KEYS, SELECT_COLUMNS_FOR_PK_AND_UQ_CONSTRAINT);
        DatabaseScanningSupport.scanUniqueKeys(connector, target, SELECT_UNIQUE_KEYS, SELECT_COLUMNS_FOR_PK_AND_UQ_CONSTRAINT);
        DatabaseScanningSupport.scanForeignKeys(connector, target, SELECT_FOREIGN_KEYS, SELECT_COLUMNS_FOR_FK_CONSTRAINT, SELECT_COLUMNS_FOR_PK_AND_UQ_CONSTRAINT, "ON DELETE CASCADE");
        // for indexed columns
        connector.fastRead(new SQLConnectable.QueryReader() {
            @Override
            public void read(Object[] row) throws PalioException {
                // A missing row or index name is logged with the query text and skipped, rather
                // than failing the scan.
                if (row == null || row[0] == null) {
                    Logger.getLogger(connector.getInstance(), "update.log").info("Can't scan indexex: " + SELECT_INDEXES);
                    return;
                }
                String indexName = ((String)row[0]).toUpperCase();
                String tableName = ((String)row[1]).toUpperCase();
                String columnName = ((String)row[2]).toUpperCase();
                Table table = target.getTables().get(tableName);
                if (table == null) {
                    return;
                }
                // This lookup depends on scanTableColumns having run first, so that the column
                // already exists in the table. For a multi-column index, every member column
                // receives the same index name.
                TableColumn column = table.getColumns().get(columnName);
                column.setIndexName(indexName);
            }
        }, SELECT_INDEXES);
        return target;
    }
}
