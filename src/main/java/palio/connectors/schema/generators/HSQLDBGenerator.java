/*
 * Turns schema descriptions into HSQLDB statement text and appends each statement to a
 * caller-supplied SQLBatch instead of running it. Every column type passes through one private
 * mapper, resolveDBType, which writes the type name and an optional default clause into a shared
 * StringBuilder. createTable, alterTableAddColumn and alterTableAlterColumn build on that mapper
 * and then add nullability. The remaining methods build single statements directly from the names
 * they receive, which are inserted as given.
 */
package palio.connectors.schema.generators;

import palio.connectors.schema.ConstraintType;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.MultiColumnConstraint;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumn;
import palio.connectors.schema.TableColumnDataType;

public class HSQLDBGenerator extends AbstractSQLGenerator {

    /**
     * Appends the HSQLDB type for dataType to buf, then ' default <value>' when defaultValue is
     * non-null, except for BINARY_LARGE and TEXT_LARGE, which never get a default. Apart from
     * booleans and the NOW marker, defaults are appended through their string form with no quoting
     * added. A data type with no case here appends nothing.
     */
    private void resolveDBType(StringBuilder buf, TableColumnDataType dataType, Object defaultValue) {
        switch(dataType.getDataType()) {
            case BINARY_LARGE:
                buf.append("longvarbinary");
                break;
            case BINARY_VARIABLE:
                buf.append("varbinary(").append(dataType.getSize()).append(')');
                if (defaultValue != null)
                    buf.append(" default ").append(defaultValue);
                break;
            // Booleans are stored as a one-character column; only the Boolean.TRUE instance,
            // compared by identity, gives default 'Y', and any other non-null default gives 'N'.
            case BOOLEAN:
                buf.append("char(1)");
                if (defaultValue != null)
                    if (defaultValue == Boolean.TRUE)
                        buf.append(" default 'Y'");
                    else
                        buf.append(" default 'N'");
                break;
            case DATE:
                buf.append("timestamp");
                if (defaultValue != null)
                    buf.append(" default ").append(defaultValue == DatabaseSchema.NOW? "sysdate":defaultValue);
                break;
            case NUMBER:
                // Integer.MAX_VALUE in size or scale means no precision is given, yielding bare
                // numeric; for example, size 10 with scale 2 gives numeric(10,2), and size 10 with
                // scale 0 gives numeric(10).
                if (dataType.getSize() == Integer.MAX_VALUE || dataType.getScale() == Integer.MAX_VALUE)
                    buf.append("numeric");
                else if (dataType.getScale() == 0)
                    buf.append("numeric(").append(dataType.getSize()).append(')');
                else
                    buf.append("numeric(").append(dataType.getSize()).append(',').append(dataType.getScale()).append(')');
                if (defaultValue != null)
                    buf.append(" default ").append(defaultValue);
                break;
            case TEXT_FIXED:
                buf.append("char(").append(dataType.getSize()).append(')');
                if (defaultValue != null)
                    buf.append(" default ").append(defaultValue);
                break;
            case TEXT_LARGE:
                buf.append("longvarchar");
                break;
            case TEXT_VARIABLE:
                buf.append("varchar(").append(dataType.getSize()).append(')');
                if (defaultValue != null)
                    buf.append(" default ").append(defaultValue);
                break;
        }
    }

    /**
     * Builds one create table statement: every column definition first, then single-column
     * constraints, then multi-column unique keys, with each piece ending in a comma that separates
     * it from the next.
     */
    public void createTable(SQLBatch sqls, Table table) {
        StringBuilder query = new StringBuilder(1024);
        query.append("create table ").append(table.getName()).append(" (");
        for(TableColumn col: table.getColumns().values()) {
            query.append("\n\t").append(col.getName()).append(' ');
            resolveDBType(query, col.getDataType(), col.getDefaultValue());
            if (col.isNotNull())
                query.append(" not null");
            query.append(',');
        }
        // A second pass over the columns puts all constraints after all column definitions; a
        // column id with primary key constraint pk_t adds ' constraint pk_t primary key(id),'.
        for(TableColumn col: table.getColumns().values()) {
            if (col.getPrimaryKeyConstraintName() != null)
                query.append(" constraint ").append(col.getPrimaryKeyConstraintName()).append(" primary key(").
                    append(col.getName()).append("),");
            if (col.getUniqueKeyConstraintName() != null)
                query.append(" constraint ").append(col.getUniqueKeyConstraintName()).append(" unique(").
                    append(col.getName()).append("),");
            // The foreign key target comes from the column's reference target SQL and is written
            // after references.
            if (col.getForeignKeyConstraintName() != null)
                query.append(" constraint ").append(col.getForeignKeyConstraintName()).append(" foreign key(").append(col.getName()).
                    append(") references ").append(col.getReferenceTarget().getSQL()).append(',');
        }
        for (MultiColumnConstraint key: table.getUniqueMultiKeys()) {
            query.append(" constraint ");
            query.append(key.getConstraintName()).append(" unique");
            query.append('(').append(key.getColumnsSQL()).append(')');
            query.append(',');
        }
        // Removes the comma left by the last column or constraint so the list closes before the
        // parenthesis.
        query.setLength(query.length() - 1);
        query.append("\n)");
        sqls.add(query.toString());
        query.setLength(0);
    }

    public void createSequence(SQLBatch sqls, String name) {
        // Sequences begin at 1, and no other sequence options are specified.
        sqls.add("create sequence "+name+" start with 1");
    }

    public void alterTableAddKey(SQLBatch sqls, String table, ConstraintType constraintType, String constraintName, String columns,
                                 String additional)
    {
        StringBuilder query = new StringBuilder(256);
        // The constraint name directly follows add constraint; the clause after it depends on the
        // constraint type.
        query.append("alter table ").append(table).append(" add constraint ").append(constraintName);
        switch(constraintType) {
            case PrimaryKey:
            case UniqueKey:
                // Primary and unique keys share one branch, with the type's own value text placed
                // before the parenthesised column list.
                query.append(constraintType.getValue()).append('(').append(columns).append(')');
                break;
            case ForeingKey:
                // For foreign keys, additional is used as the references target text, written
                // unchanged after the keyword.
                query.append(" foreign key(").append(columns).append(") references ").append(additional);
                break;
        }
        sqls.add(query.toString());
    }

    public void alterTableDropKey(SQLBatch sqls, String table, ConstraintType constraintType, String constraintName) {
        StringBuilder query = new StringBuilder(128);
        // Dropping needs only the constraint name, so the same statement is produced for every
        // constraint type.
        query.append("alter table ").append(table).append(" drop constraint ").append(constraintName);
        sqls.add(query.toString());
    }

    /**
     * Adds a column with the same type and default mapping as createTable; a not null clause
     * appears only when notNull is true.
     */
    public void alterTableAddColumn(SQLBatch sqls, String table, String column, TableColumnDataType dataType, Object defaultValue,
                                    boolean notNull)
    {
        StringBuilder query = new StringBuilder(256);
        query.append("alter table ").append(table).append(" add ").append(column).append(' ');
        resolveDBType(query, dataType, defaultValue);
        if (notNull)
            query.append(" not null");
        sqls.add(query.toString());
    }

    public void alterTableAlterColumn(SQLBatch sqls, String table, String column, TableColumnDataType dataType, Object defaultValue,
                                      boolean changeNotNull, boolean shouldBeNotNull)
    {
        StringBuilder query = new StringBuilder(256);
        query.append("alter table ").append(table).append(" alter column ").append(column).append(' ');
        resolveDBType(query, dataType, defaultValue);
        // Nullability is written only when changeNotNull is set, so the current setting is left
        // unmentioned otherwise; when it is set, shouldBeNotNull chooses not null or null.
        if (changeNotNull)
            if (shouldBeNotNull)
                query.append(" not null");
            else
                query.append(" null");
        sqls.add(query.toString());
    }

    public void alterTableSetNotNull(SQLBatch sqls, String table, String column, TableColumnDataType currentDataType,
                                     Object currentDefaultValue, boolean notNull)
    {
        // Builds the statement from table, column and notNull alone, choosing not null when
        // notNull is true and null otherwise.
        sqls.add("alter table "+table+" alter column "+column+" set "+(notNull? " not null" : " null"));
    }

    public void dropSequence(SQLBatch sqls, String sequenceToDrop) {
        sqls.add("drop sequence "+sequenceToDrop);
    }

    public void dropTable(SQLBatch sqls, String tableToDrop) {
        // Drops the table by name alone, with no cascade or if exists clause.
        sqls.add("drop table "+tableToDrop);
    }

}
