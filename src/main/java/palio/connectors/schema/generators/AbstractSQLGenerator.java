/*
 * Builds database-specific SQL statements for schema changes and appends them to a caller-supplied
 * SQLBatch instead of running them. Subclasses supply the statements that differ between
 * databases: create and drop of tables and sequences, adding and dropping keys, and adding or
 * altering columns. The concrete helpers here fix a constraint type and delegate to those abstract
 * methods. Dropping a column and creating an index use one generic statement form that subclasses
 * may override.
 */
package palio.connectors.schema.generators;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.schema.ConstraintType;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumnDataType;

public abstract class AbstractSQLGenerator {

    public abstract void createTable(SQLBatch queries, Table table);

    public abstract void createSequence(SQLBatch queries, String sequenceName);

    public abstract void alterTableAddKey(SQLBatch queries, String table, ConstraintType constraintType, String constraintName, String columns, String referencesIfConstraintIsForeign);

    public abstract void alterTableAddColumn(SQLBatch queries, String table, String columnName, TableColumnDataType newType, Object newDefaultValue, boolean newNotNull);

    public abstract void alterTableAlterColumn(SQLBatch queries, String table, String columnName, TableColumnDataType newType, Object newDefaultValue, boolean changeNotNull, boolean newNotNull);

    public abstract void alterTableSetNotNull(SQLBatch queries, String table, String columnName, TableColumnDataType oldType, Object oldDefaultValue, boolean newNotNull);

    public abstract void alterTableDropKey(SQLBatch queries, String table, ConstraintType constraintType, String constraintName);

    public abstract void dropTable(SQLBatch queries, String tableName);

    public abstract void dropSequence(SQLBatch queries, String sequenceName);

    /**
     * The base answer is false; a generator overrides this when its database needs a different
     * answer before a column's data type is changed.
     */
    public boolean areConstraintsViolateColumnDataTypeChange() {
        return false;
    }

    /**
     * Each drop helper fixes the ConstraintType and passes its other arguments unchanged to
     * alterTableDropKey, so a subclass implements key removal in that one method.
     */
    public void alterTableDropForeignKey(SQLBatch queries, String table, String constraintName) {
        alterTableDropKey(queries, table, ConstraintType.ForeingKey, constraintName);
    }

    public void alterTableDropPrimaryKey(SQLBatch queries, String table, String constraintName) {
        alterTableDropKey(queries, table, ConstraintType.PrimaryKey, constraintName);
    }

    public void alterTableDropUniqueKey(SQLBatch queries, String table, String constraintName) {
        alterTableDropKey(queries, table, ConstraintType.UniqueKey, constraintName);
    }

    /**
     * Names are concatenated verbatim, so table "t" and column "c" give "alter table t drop column
     * c".
     */
    public void alterTableDropColumn(SQLBatch queries, String table, String columnName) {
        queries.add("alter table " + table + " drop column " + columnName);
    }

    /**
     * Only the foreign-key form passes a references value; the unique and primary key helpers
     * below pass null for it.
     */
    public void alterTableAddForeignKey(SQLBatch queries, String table, String constraintName, String columns, String referencesIfConstraintIsForeign) {
        alterTableAddKey(queries, table, ConstraintType.ForeingKey, constraintName, columns, referencesIfConstraintIsForeign);
    }

    public void alterTableAddUniqueKey(SQLBatch queries, String table, String constraintName, String columns) {
        alterTableAddKey(queries, table, ConstraintType.UniqueKey, constraintName, columns, null);
    }

    public void alterTableAddPrimaryKey(SQLBatch queries, String table, String constraintName, String columns) {
        alterTableAddKey(queries, table, ConstraintType.PrimaryKey, constraintName, columns, null);
    }

    /**
     * columns is a ready-made list placed inside the parentheses, so index "ix", table "t" and
     * columns "a,b" give "create index ix on t(a,b)".
     */
    public void createIndex(SQLBatch queries, String indexName, String table, String columns) {
        queries.add("create index " + indexName + " on " + table + "(" + columns + ")");
    }

    public void dropIndex(SQLBatch queries, String indexName, String table, String columns) {
        throw new RuntimeException("Alter table drop index");
    }

    public DatabaseSchema scanDatabase(SQLConnector connector, SQLScannerFilter filters) throws PalioException {
        return null;
    }
}
