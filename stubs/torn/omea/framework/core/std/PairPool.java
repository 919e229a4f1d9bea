// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.core.std;

import java.util.Comparator;

import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.meta.StandardContextMetaData;

/**
 * A pool of links between two pools: an object is identified by a left and a right id, which are also its
 * readonly reference slots.
 */
public class PairPool extends StandardPool
{
	private static final long serialVersionUID = 1L;

	private final OmeaPool leftPool;
	private final OmeaPool rightPool;
	private final String leftSlot;
	private final String rightSlot;

	public PairPool(StandardContextMetaData metaData, String id, OmeaPool leftPool, OmeaPool rightPool, String leftSlot,
			String rightSlot, OmeaObjectFactory factory)
	{
		super(metaData, id, factory);
		this.leftPool = leftPool;
		this.rightPool = rightPool;
		this.leftSlot = leftSlot;
		this.rightSlot = rightSlot;
		putReference(leftSlot, leftPool, true);
		putReference(rightSlot, rightPool, true);
	}

	public OmeaPool getLeftPool()
	{
		return leftPool;
	}

	public OmeaPool getRightPool()
	{
		return rightPool;
	}

	public String getLeftSlot()
	{
		return leftSlot;
	}

	public String getRightSlot()
	{
		return rightSlot;
	}

	public Id getObjectId(OmeaObjectId left, OmeaObjectId right)
	{
		return new Id(this, left, right);
	}

	/** Orders ids by left id, then by right id, each by the default order of its pool. */
	public Comparator<OmeaObjectId> getDefaultComparator()
	{
		final Comparator<OmeaObjectId> left = leftPool.getDefaultComparator();
		final Comparator<OmeaObjectId> right = rightPool.getDefaultComparator();
		return new Comparator<OmeaObjectId>()
		{
			public int compare(OmeaObjectId a, OmeaObjectId b)
			{
				int c = left.compare(((Id) a).left, ((Id) b).left);
				return c != 0 ? c : right.compare(((Id) a).right, ((Id) b).right);
			}
		};
	}

	public static class Id extends OmeaObjectId
	{
		private static final long serialVersionUID = 1L;

		private final PairPool pool;
		private final OmeaObjectId left;
		private final OmeaObjectId right;

		private Id(PairPool pool, OmeaObjectId left, OmeaObjectId right)
		{
			this.pool = pool;
			this.left = left;
			this.right = right;
		}

		public OmeaPool getPool()
		{
			return pool;
		}

		public OmeaObjectId getLeft()
		{
			return left;
		}

		public OmeaObjectId getRight()
		{
			return right;
		}

		@Override
		public boolean equals(Object o)
		{
			if (o == this)
				return true;
			if (!(o instanceof Id))
				return false;
			Id other = (Id) o;
			return pool.equals(other.pool) && left.equals(other.left) && right.equals(other.right);
		}

		@Override
		public int hashCode()
		{
			return (pool.hashCode() * 31 + left.hashCode()) * 31 + right.hashCode();
		}

		@Override
		public String toString()
		{
			return pool.getId() + '[' + left + ", " + right + ']';
		}
	}
}
