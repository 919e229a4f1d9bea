/*
 * Builds Sybase-dialect DDL text and appends each statement to the caller's SQLBatch rather than
 * running it. The add-column and alter-column paths share resolveDBType, which writes the column
 * type and any default clause into the statement being built, so the nullability clause always
 * comes after them. Drop-table, drop-constraint and set-null statements are built by plain
 * concatenation.
 */
package palio.connectors.schema.generators;

import palio.connectors.schema.ConstraintType;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumnDataType;

/**
 * Incomplete SQL generator for Sybase; most operations produce no statements.
 */
public class SybaseSQLGenerator extends AbstractSQLGenerator {

    /**
     * Appends the Sybase type for dataType to buf, then a default clause when a default is given;
     * defaultValue is a parameter, so reassigning it only changes the text emitted here.
     */
    private void resolveDBType(StringBuilder buf, TableColumnDataType dataType, Object defaultValue) {
        switch (dataType.getDataType()) {
            case BINARY_VARIABLE:
                buf.append("varbinary(").append(dataType.getSize()).append(')');
                break;
            // Large binary and large text types return early, so any default value passed in is
            // dropped for them.
            case BINARY_LARGE:
                buf.append("image");
                return;
            // Booleans are stored as a one-character flag: a default equal to Boolean.TRUE becomes
            // 'Y' and any other non-null default becomes 'N'.
            case BOOLEAN:
                buf.append("char(1)");
                if (defaultValue != null)
                    defaultValue = Boolean.TRUE.equals(defaultValue) ? "'Y'" : "'N'";
                break;
            case DATE:
                buf.append("datetime");
                // Compared by reference against the NOW marker, so only that exact object is
                // turned into the server's current-time function.
                if (defaultValue == DatabaseSchema.NOW)
                    defaultValue = "getdate()";
                break;
            case NUMBER:
                // Integer.MAX_VALUE in size or scale yields bare numeric; otherwise size 10 with
                // scale 0 gives numeric(10), and size 10 with scale 2 gives numeric(10,2).
                if (dataType.getSize() == Integer.MAX_VALUE || dataType.getScale() == Integer.MAX_VALUE)
                    buf.append("numeric");
                else if (dataType.getScale() == 0)
                    buf.append("numeric(").append(dataType.getSize()).append(')');
                else
                    buf.append("numeric(").append(dataType.getSize()).append(',').append(dataType.getScale()).append(')');
                break;
            case TEXT_FIXED:
                buf.append("char(").append(dataType.getSize()).append(')');
                break;
            case TEXT_LARGE:
                buf.append("text");
                return;
            case TEXT_VARIABLE:
                buf.append("varchar(").append(dataType.getSize()).append(')');
                break;
        }
        // The default is appended through its string form unchanged, so a string default must
        // already carry its own quotes.
        if (defaultValue != null)
            buf.append(" default ").append(defaultValue);
    }

    @Override
    public void createTable(SQLBatch sqls, Table table) {

    }

    @Override
    public void createSequence(SQLBatch sqls, String name) {

    }

    @Override
    public void alterTableAddKey(SQLBatch sqls, String table, ConstraintType constraintType, 
                                         String constraintName, String columns, String additional) {

    }

    @Override
    public void alterTableDropKey(SQLBatch sqls, String table, ConstraintType constraintType, String constraintName) {
        StringBuilder query = new StringBuilder(128);
        // Only the constraint name is used; the constraint type does not change the statement.
        query.append("alter table ").append(table).append(" drop constraint ").append(constraintName);
        sqls.add(query.toString());
    }

    @Override
    public void alterTableAddColumn(SQLBatch sqls, String table, String column,  TableColumnDataType dataType,
                                 Object defaultValue, boolean notNull) {
        StringBuilder query = new StringBuilder(256);
        query.append("alter table ").append(table).append(" add ").append(column).append(' ');
        // The type and default are written before the not-null clause, giving for example "alter
        // table t add c char(1) default 'Y' not null".
        resolveDBType(query, dataType, defaultValue);
        if (notNull) {
            query.append(" not null");
        }
        sqls.add(query.toString());
    }

    @Override
    public void alterTableAlterColumn(SQLBatch sqls, String table, String column,  TableColumnDataType dataType,
                                 Object defaultValue, boolean changeNotNull, boolean shouldBeNotNull) {
        StringBuilder query = new StringBuilder(256);
        query.append("alter table ").append(table).append(" alter column ").append(column).append(' ');
        resolveDBType(query, dataType, defaultValue);
        // When changeNotNull is false the nullability clause is left out and shouldBeNotNull has
        // no effect.
        if (changeNotNull) {
            if (shouldBeNotNull) {
                query.append(" not null");
            } else {
                query.append(" null");
            }
        }
        sqls.add(query.toString());
    }

    @Override
    public void alterTableSetNotNull(SQLBatch sqls, String table, String column, TableColumnDataType currentDataType,
                                 Object currentDefaultValue, boolean notNull) {
        sqls.add("alter table " + table + " alter column " + column + (notNull ? " set not null" : " set null" ));
    }

    @Override
    public void dropSequence(SQLBatch sqls, String sequenceToDrop) {

    }

    @Override
    public void dropTable(SQLBatch sqls, String tableToDrop) {
        sqls.add("drop table " + tableToDrop);
    }

}
