/*
 * Serves reads and transaction commits of the object framework against the tables that a
 * SQLConnectorDatabase maps. Each supported query becomes a select on the connector, and each
 * written object becomes an insert or update. Reads go through read, which builds the select from
 * the table and its extension and turns every row back into an object. Writes share a per-thread
 * SQLTransaction that begin opens lazily and end closes, so a thread's writes and deletes commit
 * or roll back together.
 */
package palio.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLConnector;
import palio.connectors.SQLTransaction;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.server.sql.SQLTable;

/**
 * Server context of the objects that a SQLConnectorDatabase maps to the tables of its connector. A transaction
 * writes through a SQLTransaction of the connector on its thread; new keys come from the sequence TABLE_S.
 */
public class SQLConnectorContext extends ServerContext {

	/** Connector holding the tables of the database. */
	protected final SQLConnector connector;

	private final SQLConnectorDatabase database;

	/**
	 * Holds one SQLTransaction per thread, so threads using the same context never share a
	 * database transaction; begin sets it and end clears it.
	 */
	private final ThreadLocal<SQLTransaction> transaction = new ThreadLocal<SQLTransaction>();

	public SQLConnectorContext(SQLConnectorDatabase database) {
		super(database.metadata);
		this.connector = database.connector;
		this.database = database;
	}

	/**
	 * Called just before a transaction commits its changes into the database, while the changed and deleted
	 * objects can still be read. Does nothing by default.
	 */
	protected void priorTransactionAction(Set<OmeaObjectId> created, Set<OmeaObjectId> changed,
			Set<OmeaObjectId> deleted) throws PalioException {
	}

	/**
	 * Called once the transaction's changes are written (in its database transaction, so that an error still
	 * rolls them back). Does nothing by default.
	 */
	protected void postTransactionAction(Set<OmeaObjectId> created, Set<OmeaObjectId> changed,
			Set<OmeaObjectId> deleted) throws PalioException {
	}

	/**
	 * Throws instead of returning null, so callers can use the table without a check.
	 */
	private SQLTable table(OmeaPool pool) throws OmeaException {
		SQLTable table = database.getTable(pool);
		if (table == null)
			throw new OmeaException("Pool " + pool + " is not mapped to a table");
		return table;
	}

	/**
	 * Row conversion errors are wrapped as PalioException to pass through the reader callback,
	 * then rewrapped by the outer catch as an OmeaException naming the pool.
	 */
	private List<OmeaObject> read(final SQLTable table, String condition, Object... params) throws OmeaException {
		final List<OmeaObject> objects = new ArrayList<OmeaObject>();
		try {
			connector.read(new SQLConnectable.QueryReader() {
				public void read(Object[] row) throws PalioException {
					try {
						objects.add(table.read(row));
					} catch (OmeaException e) {
						throw new PalioException(e);
					}
				}
			}, table.selectSql(condition, database.getExtension(table)), params);
		} catch (PalioException e) {
			throw new OmeaException("Cannot read " + table.getPool() + ": " + e.getMessage(), e);
		}
		return objects;
	}

	/**
	 * Selects by the key condition; no rows raise OmeaObjectDoesNotExistException, and if several
	 * rows match, the first is returned.
	 */
	public OmeaObject get(OmeaObjectId id) throws OmeaException {
		SQLTable table = table(id.getPool());
		List<OmeaObject> objects = read(table, table.keyCondition(), table.keyValues(id));
		if (objects.isEmpty())
			throw new OmeaObjectDoesNotExistException(id);
		return objects.get(0);
	}

	/** all, is, oneOf and isEqual(attribute, fixed) queries. @throws IllegalStateException on a database error */
	public QueryResult select(Query query) {
		// select declares no checked exception, so database errors leave as IllegalStateException.
		try {
			return result(find(query));
		} catch (OmeaException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private List<OmeaObject> find(Query query) throws OmeaException {
		List<OmeaObject> objects = new ArrayList<OmeaObject>();
		if (query instanceof Queries.All) {
			return read(table(((Queries.All) query).pool), null);
		} else if (query instanceof Queries.Is) {
			// A missing object just gives an empty result here, not an error.
			try {
				objects.add(get(((Queries.Is) query).id));
			} catch (OmeaObjectDoesNotExistException e) {
				// none
			}
		} else if (query instanceof Queries.OneOf) {
			// Groups SimplePool keys per pool, in order of first appearance; any other id is
			// resolved alone through an Is query. Those objects land in the list before any of the
			// batched ones.
			Map<OmeaPool, List<Object>> keys = new LinkedHashMap<OmeaPool, List<Object>>();
			for (OmeaObjectId id : ((Queries.OneOf) query).ids) {
				if (id instanceof SimplePool.Id) {
					List<Object> poolKeys = keys.get(id.getPool());
					if (poolKeys == null)
						keys.put(id.getPool(), poolKeys = new ArrayList<Object>());
					poolKeys.add(((SimplePool.Id) id).getKey());
				} else {
					objects.addAll(find(Queries.is(id)));
				}
			}
			for (Map.Entry<OmeaPool, List<Object>> entry : keys.entrySet()) {
				SQLTable table = table(entry.getKey());
				List<Object> all = entry.getValue();
				// Sends at most 500 keys per IN clause: 1200 keys of one pool give three selects
				// with 500, 500 and 200 placeholders.
				for (int i = 0; i < all.size(); i += 500) {
					List<Object> part = all.subList(i, Math.min(all.size(), i + 500));
					StringBuilder in = new StringBuilder(table.getIdentityColumn()).append(" in (");
					for (int j = 0; j < part.size(); j++)
						in.append(j > 0 ? ", ?" : "?");
					objects.addAll(read(table, in.append(')').toString(), part.toArray()));
				}
			}
		} else if (query instanceof Queries.IsEqual) {
			Object left = ((Queries.IsEqual) query).left, right = ((Queries.IsEqual) query).right;
			// Accepts the fixed value on either side; anything but attribute equals fixed value is
			// rejected.
			if (left instanceof OmeaFunctions.Fixed) {
				Object swap = left;
				left = right;
				right = swap;
			}
			if (!(left instanceof OmeaFunctions.Attribute) || !(right instanceof OmeaFunctions.Fixed))
				throw new OmeaException("Unsupported query " + query);
			OmeaFunctions.Attribute attribute = (OmeaFunctions.Attribute) left;
			Object value = ((OmeaFunctions.Fixed) right).value;
			SQLTable table = table(attribute.pool);
			String column = table.getColumn(attribute.slot);
			// Booleans are stored as Y or N. A null value needs "is null", because "= ?" never
			// matches NULL in SQL.
			if (value instanceof Boolean)
				value = (Boolean) value ? "Y" : "N";
			return value == null ? read(table, column + " is null") : read(table, column + " = ?", value);
		} else {
			throw new OmeaException("Unsupported query " + query);
		}
		return objects;
	}

	/**
	 * The whole list is already read, so iterating does no database work.
	 */
	private static QueryResult result(List<OmeaObject> objects) {
		final Iterator<OmeaObject> i = objects.iterator();
		return new QueryResult() {
			public boolean hasNext() {
				return i.hasNext();
			}

			public OmeaObject next() {
				return i.next();
			}
		};
	}

	// ---- storage of transactions ----

	public Object createKey(OmeaPool pool) throws OmeaException {
		SQLTable table = table(pool);
		// Only SimplePools with Long keys get generated keys, taken from the sequence named after
		// the table plus _S, so table P_PAGES uses P_PAGES_S.
		if (!(pool instanceof SimplePool) || ((SimplePool) pool).getKeyClass() != Long.class)
			throw new OmeaException("Pool " + pool + " has no generated keys");
		try {
			return connector.getSequence(table.getTable() + "_S");
		} catch (PalioException e) {
			throw new OmeaException("Cannot create a key of " + pool + ": " + e.getMessage(), e);
		}
	}

	private void begin() throws PalioException {
		// Joins the thread's open transaction if there is one, so later writes and the commit
		// share it.
		if (transaction.get() == null)
			transaction.set(SQLTransaction.start(connector));
	}

	public void write(OmeaObject object, boolean insert, Collection<String> slots) throws OmeaException {
		SQLTable table = table(object.getPool());
		try {
			begin();
			// When another pool maps the same table and a row with this key already exists (count
			// is 1), the insert turns into an update of every slot of the pool.
			if (insert && database.isShared(table)
					&& connector.readLine("select count(*) from " + table.getTable() + " where " + table.keyCondition(),
							table.keyValues(object.getId()))[0].toString().equals("1")) {
				// the row of a companion pool is there already
				insert = false;
				slots = object.getPool().getSlotCollection();
			}
			Object[] sql = insert ? table.insertSql(object, database.getExtension(table))
					: table.updateSql(object, slots, database.getExtension(table));
			// A null statement means there is nothing to write.
			if (sql != null)
				connector.write((String) sql[0], (Object[]) sql[1]);
		} catch (PalioException e) {
			throw new OmeaException("Cannot write " + object.getId() + ": " + e.getMessage(), e);
		}
	}

	protected void commitStorage(Set<OmeaObjectId> created, Set<OmeaObjectId> changed, Set<OmeaObjectId> deleted)
			throws OmeaException {
		try {
			begin();
			// Order is prior hook, deletes, post hook, commit, all inside one database
			// transaction. Only deletions are issued here.
			priorTransactionAction(created, changed, deleted);
			for (OmeaObjectId id : deleted) {
				SQLTable table = table(id.getPool());
				connector.write(table.deleteSql(), table.keyValues(id));
			}
			postTransactionAction(created, changed, deleted);
			// Non-null, because begin ran above.
			transaction.get().commit();
		} catch (PalioException e) {
			// rollback already calls end, and end does nothing once the thread's transaction is
			// cleared, so the second end in finally is harmless.
			rollback();
			throw new OmeaException("Cannot commit: " + e.getMessage(), e);
		} finally {
			end();
		}
	}

	/**
	 * Does nothing without an open transaction. A failed rollback is logged rather than thrown,
	 * and the transaction is still ended.
	 */
	public void rollback() {
		SQLTransaction t = transaction.get();
		if (t != null) {
			try {
				t.rollback();
			} catch (PalioException e) {
				palio.Logger.error(connector.getInstance(), "Cannot roll back a designer transaction", e);
			}
			end();
		}
	}

	private void end() {
		if (transaction.get() != null) {
			// Cleared before stop, so a failing stop still leaves the thread free for a new begin.
			transaction.remove();
			try {
				SQLTransaction.stop();
			} catch (PalioException e) {
				// not started
			}
		}
	}
}
