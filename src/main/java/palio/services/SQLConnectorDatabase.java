package palio.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import palio.connectors.SQLConnector;

import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.server.sql.SQLTable;
import torn.omea.framework.server.sql.SQLTableExtension;

/**
 * Maps the pools of a context metadata to the tables of a SQL connector. Subclasses declare the tables in
 * their constructors; a SQLConnectorContext serves the objects.
 */
public class SQLConnectorDatabase {

	/** Metadata of the mapped pools; may be null. */
	protected final ContextMetaData metadata;

	/** Connector holding the tables. */
	protected final SQLConnector connector;

	private final List<SQLTable> tables = new ArrayList<SQLTable>();

	private final Map<SQLTable, SQLTableExtension> extensions = new HashMap<SQLTable, SQLTableExtension>();

	public SQLConnectorDatabase(ContextMetaData metadata, SQLConnector connector) {
		this.metadata = metadata;
		this.connector = connector;
	}

	/** Maps a simple pool to a table whose key is the ID column. */
	public SQLTable addSimpleTable(String pool, String table) {
		return addSimpleTable(pool, table, null);
	}

	/** Maps a simple pool to a table whose key is the ID column; the extension filters rows and chooses written values. */
	public SQLTable addSimpleTable(String pool, String table, SQLTableExtension extension) {
		OmeaPool omeaPool = metadata != null ? metadata.getPool(pool) : null;
		SQLTable sqlTable = new SQLTable(omeaPool, table);
		sqlTable.mapSimpleIdentity("ID", handler_generic(omeaPool instanceof SimplePool ? ((SimplePool)omeaPool).getKeyClass() : null));
		addTable(sqlTable);
		if (extension != null)
			extensions.put(sqlTable, extension);
		return sqlTable;
	}

	public void addTable(SQLTable table) {
		tables.add(table);
	}

	/** The table of a pool; null if the pool is not mapped. */
	SQLTable getTable(OmeaPool pool) {
		for (SQLTable table : tables)
			if (pool.equals(table.getPool()))
				return table;
		return null;
	}

	SQLTableExtension getExtension(SQLTable table) {
		return extensions.get(table);
	}

	/** Whether another pool is mapped to the rows of the same table (a companion such as "object tags"). */
	boolean isShared(SQLTable table) {
		for (SQLTable other : tables)
			if (other != table && other.getTable().equalsIgnoreCase(table.getTable()))
				return true;
		return false;
	}

	/** Reads and writes a key column as a value of the given class (null: not known). */
	protected static Object handler_generic(Class keyClass) {
		return new GenericHandler(keyClass);
	}

	private static final class GenericHandler {

		private final Class keyClass;

		GenericHandler(Class keyClass) {
			this.keyClass = keyClass;
		}

		@Override
		public String toString() {
			return "generic " + (keyClass != null ? keyClass.getName() : "key");
		}
	}
}
