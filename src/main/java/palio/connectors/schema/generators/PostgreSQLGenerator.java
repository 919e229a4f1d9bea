/*
 * Turns schema model objects into PostgreSQL DDL statements added to an SQLBatch, and reads a live
 * database's catalog back into a DatabaseSchema. On the write side, every column type goes through
 * resolveDBType, which maps a portable data type to a PostgreSQL type plus an optional default
 * clause; createTable, alterTableAddColumn and alterTableAlterColumn all reuse it. On the read
 * side, scanDatabase runs catalog queries through the connector in a fixed order: tables, columns,
 * primary, unique and foreign keys, indexes, then sequences. The column and index readers only
 * fill tables already placed in the target schema, so tables must be scanned first.
 * resolvePalioType maps catalog type names back to portable types.
 */
package palio.connectors.schema.generators;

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

/**
 * SQL generator for PostgreSQL, with support for full and live scanning.
 */
public class PostgreSQLGenerator extends AbstractSQLGenerator {

    /**
     * Appends the PostgreSQL type for dataType to buf, then " default " and the default value for
     * the text, date, number and boolean kinds; the binary and large-text kinds ignore
     * defaultValue. Defaults are appended as their string form with no quoting added here. A kind
     * not listed in the switch appends nothing.
     */
    private static void resolveDBType(StringBuilder buf, TableColumnDataType dataType, Object defaultValue) {
        switch (dataType.getDataType()) {
            case TEXT_VARIABLE:
                buf.append("varchar("). append(dataType.getSize()).append(')');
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

            case DATE:
                buf.append("timestamp");
                if (defaultValue != null) {
                    // NOW is compared by identity, so only that exact object becomes
                    // current_timestamp; any other value is written as it stands.
                    buf.append(" default ").append(defaultValue == DatabaseSchema.NOW ? "current_timestamp" : defaultValue);
                }
                break;

            case NUMBER:
                // Integer.MAX_VALUE in size or scale means no precision, the same sentinel
                // scanTableColumns leaves when format_type shows no brackets, so an unbounded
                // numeric reads back and regenerates as plain numeric. Example: size 10 with scale
                // 0 gives numeric(10); size 12 with scale 2 gives numeric(12,2).
                if (dataType.getSize() == Integer.MAX_VALUE || dataType.getScale() == Integer.MAX_VALUE) {
                    buf.append("numeric");
                } else {
                    if (dataType.getScale() == 0) {
                        buf.append("numeric(").append(dataType.getSize()).append(')');
                    } else {
                        buf.append("numeric(").append(dataType.getSize()).append(',').append(dataType.getScale()).append(')');
                    }
                }
                if (defaultValue != null) {
                    buf.append(" default ").append(defaultValue);
                }
                break;

            case BOOLEAN:
                // Booleans are stored as a one-character column; only the Boolean.TRUE instance
                // yields default 'Y', and any other non-null default yields 'N'.
                buf.append("char(1)");
                if (defaultValue != null) {
                    if (defaultValue == Boolean.TRUE) {
                        buf.append(" default 'Y'");
                    } else {
                        buf.append(" default 'N'");
                    }
                }
                break;

            case BINARY_VARIABLE:
                buf.append("bytea");
                break;

            case BINARY_LARGE:
                buf.append("bytea");
                break;

            case TEXT_LARGE:
                buf.append("text");
        }
    }

    /**
     * Maps a catalog type name to a portable type, using length and scale parsed from the
     * formatted type; returns null for unknown names, which scanTableColumns turns into an
     * exception. A char(1) boolean column comes back as bpchar, so it reads back as c(1).
     */
    private static TableColumnDataType resolvePalioType(String type, int length, int scale) {
        type = type.toLowerCase();
        if (type.startsWith("varchar")) {
            return TableColumnDataType.v(length);
        } else if (type.equals("numeric")) {
            return TableColumnDataType.n(length, scale);
        } else if (type.equals("int2")) {
            // int2, int4 and int8 become numbers of 5, 10 and 19 digits with scale 0, the decimal
            // widths of 16, 32 and 64-bit integers.
            return TableColumnDataType.n(5, 0);
        } else if (type.equals("int4")) {
            return TableColumnDataType.n(10, 0);
        } else if (type.equals("int8")) {
            return TableColumnDataType.n(19, 0);
        } else if (type.startsWith("timestamp") || type.equals("date")) {
            //TODO: resolve between date and datetime...
            return TableColumnDataType.d();
        } else if (type.equals("bpchar")) {
            return TableColumnDataType.c(length);
        } else if (type.equals("text")) {
            return TableColumnDataType.clob();
        } else if (type.equals("bytea")) {
            return TableColumnDataType.blob();
        }
        return null;
    }


    @Override
    public void createTable(SQLBatch sqls, Table table) {
        // Builds one create table statement: each column gets its type, not null and any inline
        // primary, unique or foreign key constraint, followed by a comma, and multi-column unique
        // constraints come after all columns.
        StringBuilder query = new StringBuilder(1024);
        query.append("create table ").append(table.getName()).append(" (");
        for (TableColumn col : table.getColumns().values()) {
            query.append("\n\t").append(col.getName()).append(' ');
            resolveDBType(query, col.getDataType(), col.getDefaultValue());
            if (col.isNotNull()) {
                query.append(" not null");
            }
            if (col.getPrimaryKeyConstraintName() != null) {
                query.append(" constraint ").append(col.getPrimaryKeyConstraintName()).append(" primary key");
            }
            if (col.getUniqueKeyConstraintName() != null) {
                query.append(" constraint ").append(col.getUniqueKeyConstraintName()).append(" unique");
            }
            if (col.getForeignKeyConstraintName() != null) {
                query.append(" constraint ").append(col.getForeignKeyConstraintName())
                        .append(" references ").append(col.getReferenceTarget().getSQL());
            }
            query.append(',');
        }
        for (MultiColumnConstraint key : table.getUniqueMultiKeys()) {
            query.append(" constraint ");
            query.append(key.getConstraintName()).append(" unique");
            query.append('(').append(key.getColumnsSQL()).append(')');
            query.append(',');
        }
        // Removes the trailing comma left by the last column or constraint, which requires the
        // table to have at least one column or key.
        query.setLength(query.length() - 1);
        query.append("\n)");
        sqls.add(query.toString());
        query.setLength(0);
    }

    @Override
    public void createSequence(SQLBatch sqls, String name) {
        // Sequences created here always begin at 1.
        sqls.add("create sequence " + name + " start with 1");
    }

    @Override
    public void alterTableAddKey(SQLBatch sqls, String table, ConstraintType constraintType,
                                 String constraintName, String columns, String additional) {
        StringBuilder query = new StringBuilder(256);
        query.append("alter table ").append(table).append(" add constraint ").append(constraintName);
        switch (constraintType) {
            case PrimaryKey:
            case UniqueKey:
                // The keyword text from getValue() is appended directly after the constraint name,
                // with no separator added here.
                query.append(constraintType.getValue()).append('(').append(columns).append(')');
                break;
            case ForeingKey:
                // additional holds the referenced table and columns and is appended verbatim after
                // references.
                query.append(" foreign key(").append(columns).append(") references ").append(additional);
                break;
        }
        sqls.add(query.toString());
    }

    @Override
    public void alterTableDropKey(SQLBatch sqls, String table, ConstraintType constraintType, String constraintName) {
        // constraintType is not used, since the statement drops a constraint of any kind by its
        // name.
        StringBuilder query = new StringBuilder(128);
        query.append("alter table ").append(table).append(" drop constraint ").append(constraintName);
        sqls.add(query.toString());
    }

    @Override
    public void alterTableAddColumn(SQLBatch sqls, String table, String column, TableColumnDataType dataType,
                                 Object defaultValue, boolean notNull) {
        StringBuilder query = new StringBuilder(256);
        query.append("alter table ").append(table).append(" add ").append(column).append(' ');
        resolveDBType(query, dataType, defaultValue);
        if (notNull) {
            query.append(" not null");
        }
        sqls.add(query.toString());
    }

    @Override
    public void alterTableAlterColumn(SQLBatch sqls, String table, String column,  TableColumnDataType dataType,
                                 Object defaultValue, boolean changeNotNull, boolean shouldBeNotNull) {
        // PostgreSQL's alter column type clause takes no default, so the text from resolveDBType
        // is split at " default ": the part before goes into the type statement and the rest into
        // a separate set default statement. Example: varchar(20) with default 'x' gives "alter
        // column c type varchar(20)" followed by "alter column c set default 'x'". With a null
        // dataType no type or default statement is produced.
        StringBuilder query = new StringBuilder(256);
        if (dataType != null) {
            query.append("alter table ").append(table).append(" alter column ").append(column).append(" type ");
            StringBuilder type = new StringBuilder(64);
            resolveDBType(type, dataType, defaultValue);
            int def = type.indexOf(" default ");
            query.append(def < 0 ? type.toString() : type.substring(0, def));
            sqls.add(query.toString());
            if (def >= 0) {
                sqls.add("alter table " + table + " alter column " + column + " set" + type.substring(def));
            }
        }
        if (changeNotNull) {
            // The buffer still holds the type statement, so it is cleared before building the
            // nullability statement.
            query.setLength(0);
            query.append("alter table ").append(table).append(" alter column ").append(column);
            if (shouldBeNotNull) {
                query.append(" set not null");
            } else {
                query.append(" drop not null");
            }
            sqls.add(query.toString());
        }
    }

    @Override
    public void alterTableSetNotNull(SQLBatch sqls, String table, String column,  TableColumnDataType currentDataType,
                                 Object currentDefaultValue, boolean notNull) {
        // The current type and default are not needed here; only the not-null flag is set or
        // dropped.
        sqls.add("alter table " + table + " alter column " + column + (notNull ? " set not null" : " drop not null" ));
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
     * Lists tables from every schema except the two system schemas.
     */
    private static final String SELECT_TABLES =
            "select table_name from information_schema.tables where table_schema NOT IN ('pg_catalog', 'information_schema')";
    /**
     * scanTableColumns reads the columns by position: name, table, type name, formatted type with
     * size, not-null flag, default expression. attnum > 0 leaves out system columns, dropped
     * columns are excluded, and the left join keeps columns that have no default, whose default
     * comes back null.
     */
    private static final String SELECT_COLUMNS =
            "select ATTNAME as col_name, RELNAME as table_name, TYPNAME as typeName, " +
                    "pg_catalog.format_type(ATTTYPID, ATTTYPMOD), ATTNOTNULL, pg_get_expr(adbin, adrelid) as default_value " +
            "from PG_CLASS , PG_TYPE , information_schema.tables, PG_ATTRIBUTE att left join pg_attrdef def " +
            "on att.attrelid=def.adrelid AND att.attnum=def.adnum " +
            "where ATTRELID = PG_CLASS.OID and ATTTYPID = PG_TYPE.OID and ATTNUM > 0 and not ATTISDROPPED " +
            "AND table_name = RELNAME " +
            "AND table_schema NOT IN ('pg_catalog', 'information_schema')";
    /**
     * Constraint kinds are told apart by contype: 'p' primary, 'u' unique, 'f' foreign.
     */
    private static final String SELECT_PRIMARY_KEYS =
            "select CONNAME, RELNAME from PG_CONSTRAINT CON, PG_CLASS TAB where CONTYPE='p' and CON.CONRELID = TAB.OID";
    private static final String SELECT_UNIQUE_KEYS =
            "select CONNAME, RELNAME from PG_CONSTRAINT CON, PG_CLASS TAB where CONTYPE='u' and CON.CONRELID = TAB.OID";
    /**
     * The row layout here is consumed by DatabaseScanningSupport.scanForeignKeys.
     */
    private static final String SELECT_FOREIGN_KEYS =
            "select CONNAME, RELNAME, CONNAME, CONFDELTYPE from PG_CONSTRAINT CON, PG_CLASS TAB where CONTYPE='f' and CON.CONRELID = TAB.OID";
    /**
     * conkey lists the constrained columns of the owning table; the bound name is compared with
     * the upper-cased constraint name, so it must be passed in upper case to match.
     */
    private static final String SELECT_COLUMNS_FOR_CONSTRAINT =
            "select a.attname, r.relname " +
            "from pg_attribute a, pg_constraint c, pg_class r " +
            "where a.attnum = ANY (c.conkey) and c.conrelid = a.attrelid and c.conrelid = r.oid " +
            "and UPPER(c.conname) = ?";
    /**
     * Same as the query above but uses confkey and confrelid, giving the referenced columns and
     * table of a foreign key.
     */
    private static final String SELECT_COLUMNS_FOR_RELATED_CONSTRAINT =
            "select a.attname, r.relname " +
            "from pg_attribute a, pg_constraint c, pg_class r " +
            "where a.attnum = ANY (c.confkey) and c.confrelid = a.attrelid  and c.confrelid = r.oid " +
            "and UPPER(c.conname) = ?";
    /**
     * Yields one row per index and column pair, limited to indexes visible on the search path and
     * outside pg_catalog and pg_toast.
     */
    private static final String SELECT_INDEXES =
        "SELECT c.relname as Name, c2.relname as Table, a.attname as Column " +
        "FROM pg_catalog.pg_class c " +
        "JOIN pg_catalog.pg_index i ON i.indexrelid = c.oid " +
        "JOIN pg_catalog.pg_class c2 ON i.indrelid = c2.oid " +
        "JOIN pg_attribute a ON i.indrelid = a.attrelid AND a.attnum = ANY (i.indkey) " +
        "LEFT JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace " +
        "WHERE c.relkind IN ('i','') " +
        "AND n.nspname NOT IN ('pg_catalog', 'pg_toast') " +
        "AND pg_catalog.pg_table_is_visible(c.oid)";

    /**
     * relkind 'S' selects sequences.
     */
    private static final String SELECT_SEQUENCES =
        "SELECT c.relname as SeqName " +
        "FROM pg_catalog.pg_class c " +
        "LEFT JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace " +
        "WHERE  n.nspname NOT IN ('pg_catalog', 'pg_toast') " +
        "AND pg_catalog.pg_table_is_visible(c.oid) " +
        "AND c.relkind = 'S'";

    /**
     * Reads every user column and adds it to the matching table already in target, skipping
     * columns of tables that are not there; an unparsable size or unknown type name aborts the
     * scan with a PalioException.
     */
    private static void scanTableColumns(SQLConnector connector, final DatabaseSchema target) throws PalioException {
        //Scanning columns
        connector.fastRead(new SQLConnectable.QueryReader() {
            @Override
            public void read(Object row[]) throws PalioException {
                // Names are upper-cased before lookup and before being stored on the table.
                String columnName = ((String)row[0]).toUpperCase();
                String tableName = ((String)row[1]).toUpperCase();
                Table table = target.getTables().get(tableName);
                if (table == null) {
                    return;
                }

                String humanType = (String)row[3];

                // These sentinels remain when the formatted type has no brackets, which
                // resolvePalioType and resolveDBType treat as no precision.
                int length = Integer.MAX_VALUE;
                int scale = Integer.MAX_VALUE;
                int bracketStart = humanType.indexOf('(');
                int bracketEnd = humanType.indexOf(')');
                try {
                    if (bracketStart != -1 && bracketEnd != -1) {
                        // Example: "numeric(12,2)" gives length 12, scale 2 and type text
                        // "numeric"; "character varying(40)" has no comma, so only length becomes
                        // 40.
                        int comma = humanType.indexOf(',', bracketStart);
                        if (comma != -1) {
                            //type(length,scale) or type(length)
                            length = Integer.parseInt(humanType.substring(bracketStart + 1, comma).trim());
                            scale = Integer.parseInt(humanType.substring(comma + 1, bracketEnd).trim());
                        } else {
                            length = Integer.parseInt(humanType.substring(bracketStart + 1, bracketEnd).trim());
                        }
                        humanType = humanType.substring(0, bracketStart).trim();
                    }
                } catch (NumberFormatException e) {
                    throw new PalioException("Live update failed. Unrecognized column type: " + humanType);
                }

                // The mapping uses the catalog type name from row[2]; the formatted text only
                // supplies length, scale and the error message.
                TableColumnDataType palioType = resolvePalioType((String) row[2], length, scale);
                if (palioType == null) {
                    throw new PalioException("Live update failed. Unrecognized column type of " +
                            table.getName() + '.' + columnName + ": " + row[2]);
                }

                // row[4] is the not-null flag and row[5] the default expression text, or null when
                // none exists.
                table.addColumn(columnName, palioType, (Boolean)row[4], row[5]);
            }
        }, SELECT_COLUMNS);
        
    }


    @Override
    public DatabaseSchema scanDatabase(SQLConnector connector, SQLScannerFilter filter) throws PalioException {
        final DatabaseSchema target = new DatabaseSchema();

        //Scanning tables
        DatabaseScanningSupport.scanTables(connector, target, SELECT_TABLES, filter);

        // Must run after the table scan because it only fills tables already in target, and the
        // key scans depend on the columns being present.
        scanTableColumns(connector, target);
        
        //Scanning primary keys
        DatabaseScanningSupport.scanPrimaryKeys(connector, target, SELECT_PRIMARY_KEYS, SELECT_COLUMNS_FOR_CONSTRAINT);

        //Scanning unique keys
        DatabaseScanningSupport.scanUniqueKeys(connector, target, SELECT_UNIQUE_KEYS, SELECT_COLUMNS_FOR_CONSTRAINT);

        //Scanning foreign keys
        DatabaseScanningSupport.scanForeignKeys(connector, target, SELECT_FOREIGN_KEYS, SELECT_COLUMNS_FOR_CONSTRAINT,
                SELECT_COLUMNS_FOR_RELATED_CONSTRAINT, "c");

        //Scanning indexes
        connector.fastRead(new SQLConnectable.QueryReader() {
                 @Override
                 public void read(final Object row[]) throws PalioException {
                    String indexName = ((String) row[0]).toUpperCase();
                    String tableName = ((String) row[1]).toUpperCase();
                    String columnName = ((String) row[2]).toUpperCase();
                    Table table = target.getTables().get(tableName);
                    if (table == null) {
                        return; //Table was not declared
                    }
                    // The column is looked up without a null check, relying on the column scan
                    // having added every column of a declared table. For a multi-column index each
                    // column gets the index name, and a column in several indexes keeps the name
                    // from the last row read.
                    TableColumn col = table.getColumns().get(columnName);
                    col.setIndexName(indexName);
                 }
        }, SELECT_INDEXES);

        //Scanning sequences
        DatabaseScanningSupport.scanSequences(connector, target, SELECT_SEQUENCES, filter);

        // The returned schema holds only tables and sequences accepted by the filter, with their
        // columns, keys and indexes attached.
        return target;
    }

}
