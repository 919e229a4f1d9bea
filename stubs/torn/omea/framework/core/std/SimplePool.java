// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.core.std;

import java.util.Comparator;
import java.util.Objects;

import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.meta.StandardContextMetaData;

/** A pool whose objects are identified by a single key of the key class (Long or String). */
public class SimplePool extends StandardPool
{
	private static final long serialVersionUID = 1L;

	private final Class<?> keyClass;

	public SimplePool(StandardContextMetaData metaData, String id, Class<?> keyClass, OmeaObjectFactory factory)
	{
		super(metaData, id, factory);
		this.keyClass = keyClass;
	}

	public Class<?> getKeyClass()
	{
		return keyClass;
	}

	public Id getObjectId(Object key)
	{
		return new Id(this, key);
	}

	/** Orders ids by key. */
	public Comparator<OmeaObjectId> getDefaultComparator()
	{
		return new Comparator<OmeaObjectId>()
		{
			@SuppressWarnings("unchecked")
			public int compare(OmeaObjectId a, OmeaObjectId b)
			{
				return ((Comparable) ((Id) a).key).compareTo(((Id) b).key);
			}
		};
	}

	public static class Id extends OmeaObjectId
	{
		private static final long serialVersionUID = 1L;

		private final SimplePool pool;
		private final Object key;

		private Id(SimplePool pool, Object key)
		{
			this.pool = pool;
			this.key = key;
		}

		public OmeaPool getPool()
		{
			return pool;
		}

		@SuppressWarnings("unchecked")
		public <T> T getKey()
		{
			return (T) key;
		}

		@Override
		public boolean equals(Object o)
		{
			if (o == this)
				return true;
			if (!(o instanceof Id))
				return false;
			Id other = (Id) o;
			return pool.equals(other.pool) && Objects.equals(key, other.key);
		}

		@Override
		public int hashCode()
		{
			return pool.hashCode() * 31 + Objects.hashCode(key);
		}

		@Override
		public String toString()
		{
			return pool.getId() + '[' + key + ']';
		}
	}
}
