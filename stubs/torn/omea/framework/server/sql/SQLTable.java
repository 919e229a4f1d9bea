// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.server.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.core.std.StandardPool;
import torn.omea.framework.errors.OmeaException;

/**
 * Maps the slots of a pool to the columns of a table and builds the SQL that reads and writes its objects
 * (the caller runs it). Booleans are stored as 'Y'/'N', references and phantom links as the referenced key.
 */
public class SQLTable
{
	/** How a slot is stored. */
	enum Kind
	{
		GENERIC, TIMESTAMP, DATE, REFERENCE, PHANTOM, LARGE_TEXT, LARGE_BYTES, IDENTITY
	}

	private static final class Column
	{
		final Kind kind;
		final String name;

		Column(Kind kind, String name)
		{
			this.kind = kind;
			this.name = name;
		}

		@Override
		public String toString()
		{
			return name + " (" + kind + ")";
		}
	}

	private final OmeaPool pool;
	private final String table;
	private final Map<String, Column> columns = new LinkedHashMap<String, Column>();
	private String identityColumn;
	private Object identityHandler;

	public SQLTable(OmeaPool pool, String table)
	{
		this.pool = pool;
		this.table = table;
	}

	public OmeaPool getPool()
	{
		return pool;
	}

	public String getTable()
	{
		return table;
	}

	private void map(String slot, Kind kind, String column)
	{
		columns.put(slot, new Column(kind, column));
	}

	/** A plain value in the column named like the slot. */
	public void generic(String slot)
	{
		generic(slot, slot);
	}

	public void generic(String slot, String column)
	{
		map(slot, Kind.GENERIC, column);
	}

	public void timestamp(String slot, String column)
	{
		map(slot, Kind.TIMESTAMP, column);
	}

	public void date(String slot, String column)
	{
		map(slot, Kind.DATE, column);
	}

	/** The key of the referenced object. */
	public void mapReference(String slot, String column)
	{
		map(slot, Kind.REFERENCE, column);
	}

	/** A link to the companion pool stored in the same row: the column holds the shared key. */
	public void mapPhantom(String slot, String column)
	{
		map(slot, Kind.PHANTOM, column);
	}

	/** A CLOB. */
	public void largeText(String slot, String column)
	{
		map(slot, Kind.LARGE_TEXT, column);
	}

	/** A BLOB in the column named like the slot. */
	public void largeBytes(String slot)
	{
		largeBytes(slot, slot);
	}

	public void largeBytes(String slot, String column)
	{
		map(slot, Kind.LARGE_BYTES, column);
	}

	/** The key of a pair pool's object: the left and the right key columns. */
	public void mapPairIdentity(String leftSlot, String leftColumn, String rightSlot, String rightColumn)
	{
		map(leftSlot, Kind.IDENTITY, leftColumn);
		map(rightSlot, Kind.IDENTITY, rightColumn);
	}

	/** The key of a simple pool's object, read and written by the handler. */
	public void mapSimpleIdentity(String column, Object handler)
	{
		identityColumn = column;
		identityHandler = handler;
	}

	// ---- SQL of the mapping ----

	private List<String> keyColumns()
	{
		List<String> keys = new ArrayList<String>(2);
		if (pool instanceof PairPool)
		{
			keys.add(columns.get(((PairPool) pool).getLeftSlot()).name);
			keys.add(columns.get(((PairPool) pool).getRightSlot()).name);
		}
		else
			keys.add(identityColumn);
		return keys;
	}

	private List<String> valueSlots()
	{
		List<String> slots = new ArrayList<String>();
		for (Map.Entry<String, Column> e : columns.entrySet())
			if (e.getValue().kind != Kind.IDENTITY)
				slots.add(e.getKey());
		return slots;
	}

	/** "select keys, columns from table" with the extension's filter and the condition (either may be null). */
	public String selectSql(String condition, SQLTableExtension extension)
	{
		StringBuilder sql = new StringBuilder("select ");
		for (String key : keyColumns())
			sql.append(key).append(", ");
		for (String slot : valueSlots())
			sql.append(columns.get(slot).name).append(", ");
		sql.setLength(sql.length() - 2);
		sql.append(" from ").append(table);
		String filter = extension != null ? extension.getFilter() : null;
		if (filter != null || condition != null)
			sql.append(" where ").append(filter != null && condition != null ? "(" + filter + ") and (" + condition + ")" : filter != null ? filter : condition);
		return sql.toString();
	}

	/** Condition on the key columns, with one '?' per key column. */
	public String keyCondition()
	{
		StringBuilder sql = new StringBuilder();
		for (String key : keyColumns())
			sql.append(sql.length() > 0 ? " and " : "").append(key).append(" = ?");
		return sql.toString();
	}

	/** The key column of a simple pool's table. */
	public String getIdentityColumn()
	{
		return identityColumn;
	}

	/** The column of a slot, or null if the slot is not mapped. */
	public String getColumn(String slot)
	{
		Column column = columns.get(slot);
		return column == null ? null : column.name;
	}

	public Object[] keyValues(OmeaObjectId id)
	{
		if (id instanceof PairPool.Id)
			return new Object[] { key(((PairPool.Id) id).getLeft()), key(((PairPool.Id) id).getRight()) };
		return new Object[] { key(id) };
	}

	private static Object key(OmeaObjectId id)
	{
		return ((SimplePool.Id) id).getKey();
	}

	/** The object of a row read by selectSql. */
	public OmeaObject read(Object[] row) throws OmeaException
	{
		OmeaObjectId id;
		int i;
		if (pool instanceof PairPool)
		{
			PairPool pair = (PairPool) pool;
			id = pair.getObjectId(simpleId(pair.getLeftPool(), row[0]), simpleId(pair.getRightPool(), row[1]));
			i = 2;
		}
		else
		{
			id = simpleId(pool, row[0]);
			i = 1;
		}
		StandardPool standard = (StandardPool) pool;
		OmeaObject object = standard.getObjectFactory().createObject(id, true);
		for (String slot : valueSlots())
		{
			Column column = columns.get(slot);
			Object value = row[i++];
			switch (column.kind)
			{
				case REFERENCE:
					object.setReference(slot, simpleId(pool.getReferencedPool(slot), value));
					break;
				case PHANTOM:
					object.setReference(slot, simpleId(pool.getReferencedPool(slot), row[0]));
					break;
				default:
					object.setAttribute(slot, toSlot(pool.getAttributeClass(slot), value));
			}
		}
		standard.getObjectFactory().signObject(object);
		return object;
	}

	private static OmeaObjectId simpleId(OmeaPool pool, Object key)
	{
		if (key == null)
			return null;
		SimplePool simple = (SimplePool) pool;
		return simple.getObjectId(toSlot(simple.getKeyClass(), key));
	}

	/** A column value as a value of the slot's class. */
	static Object toSlot(Class<?> c, Object value)
	{
		if (value == null || c == null || c.isInstance(value) && !(value instanceof Date))
			return value;
		if (c == Boolean.class)
			return value instanceof Boolean ? value : "Y".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim());
		if (c == Long.class)
			return ((Number) value).longValue();
		if (c == BigInteger.class)
			return value instanceof BigDecimal ? ((BigDecimal) value).toBigInteger() : BigInteger.valueOf(((Number) value).longValue());
		if (c == Date.class)
			return new Date(((Date) value).getTime());
		if (c == String.class)
			return value.toString();
		return value;
	}

	/** A slot value as a column value. */
	private Object toColumn(OmeaObject object, String slot)
	{
		Column column = columns.get(slot);
		if (column.kind == Kind.REFERENCE)
		{
			OmeaObjectId ref = object.getReference(slot);
			return ref == null ? Long.class : key(ref);
		}
		Object value = object.getAttribute(slot);
		if (value instanceof Boolean)
			return (Boolean) value ? "Y" : "N";
		if (value instanceof BigInteger)
			return new BigDecimal((BigInteger) value);
		if (value instanceof Date)
			return new java.sql.Timestamp(((Date) value).getTime());
		if (value == null)
		{
			Class<?> c = pool.getAttributeClass(slot);
			return c == String.class || c == Boolean.class ? String.class : c == Date.class ? java.sql.Timestamp.class : c == byte[].class ? byte[].class : Long.class;
		}
		return value;
	}

	private Object written(String slot, SQLTableExtension extension, boolean insert)
	{
		if (extension == null)
			return SQLTableExtension.GET_DEFAULT_VALUE;
		return insert ? extension.getValueForInsert(slot) : extension.getValueForUpdate(slot);
	}

	/** {sql, params} inserting the object's row (null slots: the whole mapping). */
	public Object[] insertSql(OmeaObject object, SQLTableExtension extension)
	{
		List<String> names = new ArrayList<String>(keyColumns());
		List<Object> params = new ArrayList<Object>(java.util.Arrays.asList(keyValues(object.getId())));
		for (String slot : valueSlots())
		{
			Kind kind = columns.get(slot).kind;
			if (kind == Kind.PHANTOM)
				continue;
			Object value = written(slot, extension, true);
			if (value == SQLTableExtension.DONT_WRITE_SLOT)
				continue;
			names.add(columns.get(slot).name);
			params.add(value == SQLTableExtension.GET_DEFAULT_VALUE ? toColumn(object, slot) : value);
		}
		StringBuilder sql = new StringBuilder("insert into " + table + " (");
		StringBuilder marks = new StringBuilder();
		for (String name : names)
		{
			sql.append(marks.length() > 0 ? ", " : "").append(name);
			marks.append(marks.length() > 0 ? ", ?" : "?");
		}
		sql.append(") values (").append(marks).append(')');
		return new Object[] { sql.toString(), params.toArray() };
	}

	/** {sql, params} updating the given slots of the object's row, or null if none of them is written. */
	public Object[] updateSql(OmeaObject object, Collection<String> slots, SQLTableExtension extension)
	{
		StringBuilder sql = new StringBuilder("update " + table + " set ");
		List<Object> params = new ArrayList<Object>();
		for (String slot : valueSlots())
		{
			Kind kind = columns.get(slot).kind;
			if (kind == Kind.PHANTOM || !slots.contains(slot))
				continue;
			Object value = written(slot, extension, false);
			if (value == SQLTableExtension.DONT_WRITE_SLOT)
				continue;
			sql.append(params.isEmpty() ? "" : ", ").append(columns.get(slot).name).append(" = ?");
			params.add(value == SQLTableExtension.GET_DEFAULT_VALUE ? toColumn(object, slot) : value);
		}
		if (params.isEmpty())
			return null;
		sql.append(" where ").append(keyCondition());
		params.addAll(java.util.Arrays.asList(keyValues(object.getId())));
		return new Object[] { sql.toString(), params.toArray() };
	}

	public String deleteSql()
	{
		return "delete from " + table + " where " + keyCondition();
	}

	@Override
	public String toString()
	{
		return table + " for " + pool + ": " + (identityColumn == null ? "" : "key " + identityColumn + " by " + identityHandler + ", ") + columns;
	}
}
