// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.server.sql;

import java.util.LinkedHashMap;
import java.util.Map;

import torn.omea.framework.core.OmeaPool;

/** Maps the slots of a pool to the columns of a table. The mapping is only recorded here. */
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

	@Override
	public String toString()
	{
		return table + " for " + pool + ": " + (identityColumn == null ? "" : "key " + identityColumn + " by " + identityHandler + ", ") + columns;
	}
}
