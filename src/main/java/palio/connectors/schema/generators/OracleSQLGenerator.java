/*
 * Turns schema model objects into Oracle DDL statements collected in an SQLBatch, and rebuilds a
 * DatabaseSchema from Oracle's USER_* dictionary views. resolveDBType maps model column types to
 * Oracle types with their default clauses, and resolvePalioType maps dictionary type names back
 * when scanning. The two optional tablespaces are set once in the constructor and shared by every
 * generating method: one for table data, one for primary-key, unique-key and index storage.
 * scanDatabase must run its steps in order: tables first, then columns, keys, indexes and
 * sequences, because later readers look up tables and columns that earlier steps created.
 */
package palio.connectors.schema.generators;

import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLConnector;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.ConstraintType;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.MultiColumnConstraint;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumn;
import palio.connectors.schema.TableColumnDataType;

public class OracleSQLGenerator extends AbstractSQLGenerator {
	
	/**
	 * Null means no tablespace clause is emitted for table storage.
	 */
	private final String dataTablespace;
	/**
	 * Null means indexes and key constraints get no tablespace clause.
	 */
	private final String indexTablespace;
	
	public OracleSQLGenerator(String dataTablespace, String indexTablespace) {
		// An empty string is normalised to null, so a blank setting behaves exactly like no
		// setting.
		this.dataTablespace = dataTablespace!=null && dataTablespace.length()>0 ? dataTablespace : null;
		this.indexTablespace = indexTablespace!=null && indexTablespace.length()>0 ? indexTablespace : null;
	}

	/**
	 * Appends the Oracle type and an optional default clause. Text, number and raw defaults are
	 * appended verbatim, so the caller must pass ready SQL literal text.
	 */
	private void resolveDBType(StringBuilder buf, TableColumnDataType dataType, Object defaultValue) {
		switch (dataType.getDataType()) {
			case TEXT_FIXED:
				buf.append("char(").append(dataType.getSize()).append(')');
				if (defaultValue != null) buf.append(" default ").append(defaultValue);
				break;
			case TEXT_VARIABLE:
				buf.append("varchar2(").append(dataType.getSize()).append(')');
				if (defaultValue != null) buf.append(" default ").append(defaultValue);
				break;
			case TEXT_LARGE:
				// Any default other than the NO_DEFAULT marker, compared by identity, gives an
				// empty LOB default.
				if (defaultValue != AutomaticScriptFactory.NO_DEFAULT)
					buf.append("clob default empty_clob()");
				else
					buf.append("clob");
				break;
			case NUMBER:
				// Integer.MAX_VALUE in either size or scale means unconstrained, which is what the
				// scanner produces for a null precision. Worked numbers: size 10, scale 0 gives
				// number(10); size 10, scale 2 gives number(10,2).
				if (dataType.getSize() == Integer.MAX_VALUE || dataType.getScale() == Integer.MAX_VALUE) {
					buf.append("number");
				} else if (dataType.getScale() == 0) {
					buf.append("number(").append(dataType.getSize()).append(')');
				} else {
					buf.append("number(").append(dataType.getSize()).append(',').append(dataType.getScale()).append(')');
				}
				if (defaultValue != null) buf.append(" default ").append(defaultValue);
				break;
			case BOOLEAN:
				buf.append("char(1)");
				if (defaultValue != null) {
					// Booleans are stored as 'Y'/'N'. Only the Boolean.TRUE instance yields 'Y';
					// any other non-null default yields 'N'.
					if (defaultValue == Boolean.TRUE) buf.append(" default 'Y'"); else buf.append(" default 'N'");
				}
				break;
			case DATE:
				buf.append("date");
				if (defaultValue != null)
					buf.append(" default ").append(defaultValue==DatabaseSchema.NOW ? "sysdate" : defaultValue);
				break;
			case BINARY_LARGE:
				if (defaultValue != AutomaticScriptFactory.NO_DEFAULT)
					buf.append("blob default empty_blob()");
				else
					buf.append("blob");
				break;
			case BINARY_VARIABLE:
				buf.append("raw(").append(dataType.getSize()).append(')');
				if (defaultValue != null)
					buf.append(" default ").append(defaultValue);
				break;
		}
	}
	
	/**
	 * Dictionary names are lowercased first. The prefix test accepts both varchar and varchar2,
	 * and any timestamp variant is folded into the date type. An unknown name returns null, which
	 * the column scanner turns into an exception.
	 */
	private TableColumnDataType resolvePalioType(String type, int numberPrecision, int numberScale, int textLength, int binarySize) {
		type = type.toLowerCase();
		if (type.startsWith("varchar")) return TableColumnDataType.v(textLength);
		if (type.equals("number")) return TableColumnDataType.n(numberPrecision, numberScale);
		if (type.equals("char")) return TableColumnDataType.c(textLength);
		if (type.startsWith("timestamp") || type.equals("date")) return TableColumnDataType.d();
		if (type.equals("clob")) return TableColumnDataType.clob();
		if (type.equals("blob")) return TableColumnDataType.blob();
		if (type.equals("raw")) return TableColumnDataType.r(binarySize);
		return null;
	}

	@Override
	public void createTable(SQLBatch sqls, Table table) {
		StringBuilder query = new StringBuilder(1024);
		query.append("create table ").append(table.getName()).append(" (");
		for (TableColumn col : table.getColumns().values()) {
			query.append("\n\t").append(col.getName()).append(' ');
			resolveDBType(query, col.getDataType(), col.getDefaultValue());
			if (col.isNotNull()) query.append(" not null");
			if (col.getPrimaryKeyConstraintName() != null) {
				query.append(" constraint ").append(col.getPrimaryKeyConstraintName()).append(" primary key");
				if (indexTablespace != null)
					query.append(" using index tablespace ").append(indexTablespace);
			}
			if (col.getUniqueKeyConstraintName() != null) {
				query.append(" constraint ").append(col.getUniqueKeyConstraintName()).append(" unique");
				if (indexTablespace != null)
					query.append(" using index tablespace ").append(indexTablespace);
			}
			if (col.getForeignKeyConstraintName() != null)
				query.append(" constraint ")
					.append(col.getForeignKeyConstraintName())
					.append(" references ")
					.append(col.getReferenceTarget().getSQL());
			query.append(',');
		}
		for (MultiColumnConstraint key : table.getUniqueMultiKeys()) {
			query.append(" constraint ");
			query.append(key.getConstraintName()).append(" unique");
			query.append('(').append(key.getColumnsSQL()).append(')');
			query.append(',');
		}
		// Drops the comma left after the final column or constraint before closing the list.
		query.setLength(query.length()-1);
		query.append("\n)");
		if (dataTablespace != null)
			query.append(" tablespace ").append(dataTablespace);
		sqls.add(query.toString());
		query.setLength(0);
	}

	@Override
	public void createSequence(SQLBatch sqls, String name) {
		// nocache keeps Oracle from preallocating sequence numbers.
		sqls.add("create sequence "+name+" start with 1 nocache");
	}

	@Override
	public void alterTableAddKey(SQLBatch sqls, String table, ConstraintType constraintType, String constraintName, String columns, String additional) {
		StringBuilder query = new StringBuilder(256);
		query.append("alter table ").append(table).append(" add constraint ").append(constraintName);
		switch (constraintType) {
			case PrimaryKey:
			case UniqueKey:
				// The keyword text comes from the constraint type's value. Both primary and unique
				// keys can be placed in the index tablespace.
				query.append(constraintType.getValue()).append('(').append(columns).append(')');
				if (indexTablespace != null)
					query.append(" using index tablespace ").append(indexTablespace);
				break;
			case ForeingKey:
				// additional carries the complete references target text.
				query.append(" foreign key(").append(columns).append(") references ").append(additional);
				break;
		}
		sqls.add(query.toString());
	}

	@Override
	public void alterTableDropKey(SQLBatch sqls, String table, ConstraintType constraintType, String constraintName) {
		StringBuilder query = new StringBuilder(128);
		// Oracle drops any constraint kind by name alone, so constraintType is not consulted.
		query.append("alter table ").append(table).append(" drop constraint ").append(constraintName);
		sqls.add(query.toString());
	}

	@Override
	public void alterTableAddColumn(SQLBatch sqls, String table, String column, TableColumnDataType dataType, Object defaultValue, boolean notNull) {
		StringBuilder query = new StringBuilder(256);
		query.append("alter table ").append(table).append(" add ").append(column).append(' ');
		resolveDBType(query, dataType, defaultValue);
		if (notNull) query.append(" not null");
		sqls.add(query.toString());
	}

	@Override
	public void alterTableAlterColumn(SQLBatch sqls, String table, String column, TableColumnDataType dataType, Object defaultValue, boolean changeNotNull, boolean shouldBeNotNull) {
		StringBuilder query = new StringBuilder(256);
		query.append("alter table ").append(table).append(" modify ").append(column).append(' ');
		resolveDBType(query, dataType, defaultValue);
		// When changeNotNull is false, the nullability clause is omitted, and the column keeps its
		// current setting.
		if (changeNotNull) if (shouldBeNotNull) query.append(" not null"); else query.append(" null");
		sqls.add(query.toString());
	}

	@Override
	public void alterTableSetNotNull(SQLBatch sqls, String table, String column, TableColumnDataType currentDataType, Object currentDefaultValue, boolean notNull) {
		// Oracle's modify can change nullability alone, so the current type and default are not
		// needed.
		sqls.add("alter table "+table+" modify "+column+(notNull ? " not null" : " null"));
	}

	@Override
	public void createIndex(SQLBatch sqls, String name, String tableName, String column) {
		// Without an index tablespace, the inherited statement is used.
		if (indexTablespace != null) {
			sqls.add("create index "+name+" on "+tableName+'('+column+") tablespace "+indexTablespace);
		} else {
			super.createIndex(sqls, name, tableName, column);
		}
	}

	@Override
	public void dropSequence(SQLBatch sqls, String sequenceToDrop) {
		sqls.add("drop sequence "+sequenceToDrop);
	}
	
	@Override
	public void dropTable(SQLBatch sqls, String tableToDrop) {
		sqls.add("drop table "+tableToDrop);
	}
	
	private final static String SELECT_TABLES = "select TABLE_NAME from USER_TABLES";
	private final static String SELECT_COLUMNS = "select COLUMN_NAME, TABLE_NAME, DATA_TYPE, DATA_PRECISION, DATA_SCALE, CHAR_LENGTH, DATA_LENGTH, NULLABLE, DATA_DEFAULT from USER_TAB_COLUMNS";
	private final static String SELECT_PRIMARY_KEYS = "select CONSTRAINT_NAME, TABLE_NAME from USER_CONSTRAINTS where CONSTRAINT_TYPE='P'";
	private final static String SELECT_UNIQUE_KEYS = "select CONSTRAINT_NAME, TABLE_NAME from USER_CONSTRAINTS where CONSTRAINT_TYPE='U'";
	private final static String SELECT_FOREIGN_KEYS = "select CONSTRAINT_NAME, TABLE_NAME, R_CONSTRAINT_NAME, DELETE_RULE from USER_CONSTRAINTS where CONSTRAINT_TYPE='R'";
	/**
	 * The single bind parameter is the constraint name; each row gives a column and its table.
	 */
	private final static String SELECT_COLUMNS_FOR_CONSTRAINT = "select substr(COLUMN_NAME, 1, 30), TABLE_NAME from USER_CONS_COLUMNS where CONSTRAINT_NAME = ?";
	/**
	 * Each row ties one index to one column, so a multi-column index yields several rows.
	 */
	private final static String SELECT_INDEXES = "select INDEX_NAME, TABLE_NAME, substr(COLUMN_NAME, 1, 30) from USER_IND_COLUMNS";
	private final static String SELECT_SEQUENCES = "select SEQUENCE_NAME from USER_SEQUENCES";

	private void scanTableColumns(final SQLConnector connector, final DatabaseSchema target) throws PalioException {
		connector.fastRead(
			new SQLConnectable.QueryReader() {
				// A non-numeric value such as a null precision becomes Integer.MAX_VALUE.
				// resolveDBType then treats it as unconstrained and emits a bare number.
				private int size(Object value) {
					return (value instanceof Number) ? ((Number)value).intValue() : Integer.MAX_VALUE;
				}
				@Override
				public void read(Object[] row) throws PalioException {
					// Row layout follows SELECT_COLUMNS: name, table, type, precision, scale, char
					// length, data length, nullable, default.
					String columnName = ((String)row[0]).toUpperCase();
					String tableName = ((String)row[1]).toUpperCase();
					Table table = target.getTables().get(tableName);
					// Columns of tables not already in the target, because they were filtered out
					// or not scanned, are ignored. This is why tables must be scanned first.
					if (table == null) return;
					TableColumnDataType palioType = resolvePalioType((String)row[2], size(row[3]), size(row[4]), size(row[5]), size(row[6]));
					if (palioType == null) throw new PalioException("Live updated failed. Unrecognized column type of "+table.getName()+"."+columnName+": "+row[2]);
					// NULLABLE 'Y' means nullable, so any other value marks the column not null.
					// The raw DATA_DEFAULT text is stored as the default.
					table.addColumn(columnName, palioType, !"Y".equals(row[7]), row[8]);
				}
			},
			SELECT_COLUMNS
		);
	}
	
	@Override
	public DatabaseSchema scanDatabase(SQLConnector connector, SQLScannerFilter filter) throws PalioException {
		final DatabaseSchema target = new DatabaseSchema();
		// The filter is applied here and to sequences only. Later steps inherit it by skipping
		// tables absent from the target.
		DatabaseScanningSupport.scanTables(connector, target, SELECT_TABLES, filter);
		scanTableColumns(connector, target);
		DatabaseScanningSupport.scanPrimaryKeys(connector, target, SELECT_PRIMARY_KEYS, SELECT_COLUMNS_FOR_CONSTRAINT);
		DatabaseScanningSupport.scanUniqueKeys(connector, target, SELECT_UNIQUE_KEYS, SELECT_COLUMNS_FOR_CONSTRAINT);
		// The constraint-column query is passed for both the referencing side and the referenced
		// side of each foreign key.
		DatabaseScanningSupport.scanForeignKeys(connector, target, SELECT_FOREIGN_KEYS, SELECT_COLUMNS_FOR_CONSTRAINT, SELECT_COLUMNS_FOR_CONSTRAINT, "ON DELETE CASCADE");
		connector.fastRead(
			new SQLConnectable.QueryReader() {
				@Override
				public void read(Object[] row) throws PalioException {
					String indexName = ((String)row[0]).toUpperCase();
					String tableName = ((String)row[1]).toUpperCase();
					String columnName = ((String)row[2]).toUpperCase();
					Table table = target.getTables().get(tableName);
					// Indexes on unscanned tables are skipped silently. A missing column on a
					// scanned table is treated as an error instead.
					if (table == null) return;
					TableColumn column = table.getColumns().get(columnName);
					if (column == null) throw new PalioException("Index "+indexName+" refers to column "+tableName+"."+columnName+", which does likely not exist");
					// The index name is attached to the column it covers.
					column.setIndexName(indexName);
				}
			},
			SELECT_INDEXES
		);
		// Sequences are scanned independently of tables, under the same filter.
		DatabaseScanningSupport.scanSequences(connector, target, SELECT_SEQUENCES, filter);
		return target;
	}

}
