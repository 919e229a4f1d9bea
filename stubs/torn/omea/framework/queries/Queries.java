// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.queries;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.functions.OmeaFunction;

public class Queries
{
	/** Every object of a pool. */
	public static final class All implements Query
	{
		private static final long serialVersionUID = 1L;

		public final OmeaPool pool;

		All(OmeaPool pool)
		{
			this.pool = pool;
		}

		@Override
		public String toString()
		{
			return "all " + pool;
		}
	}

	/** The object of one id. */
	public static final class Is implements Query
	{
		private static final long serialVersionUID = 1L;

		public final OmeaObjectId id;

		Is(OmeaObjectId id)
		{
			this.id = id;
		}

		@Override
		public String toString()
		{
			return "is " + id;
		}
	}

	/** The objects of some ids. */
	public static final class OneOf implements Query
	{
		private static final long serialVersionUID = 1L;

		public final Set<OmeaObjectId> ids;

		OneOf(Set<OmeaObjectId> ids)
		{
			this.ids = ids;
		}

		@Override
		public String toString()
		{
			return "one of " + ids;
		}
	}

	/** The objects for which both functions give equal values. */
	public static final class IsEqual implements Query
	{
		private static final long serialVersionUID = 1L;

		public final OmeaFunction left;
		public final OmeaFunction right;

		IsEqual(OmeaFunction left, OmeaFunction right)
		{
			this.left = left;
			this.right = right;
		}

		@Override
		public String toString()
		{
			return left + " = " + right;
		}
	}

	public static Query all(OmeaPool pool)
	{
		return new All(pool);
	}

	public static Query is(OmeaObjectId id)
	{
		return new Is(id);
	}

	/** @param ids OmeaObjectIds */
	public static Query oneOf(Collection<?> ids)
	{
		Set<OmeaObjectId> copy = new LinkedHashSet<OmeaObjectId>();
		for (Object id : ids)
			copy.add((OmeaObjectId) id);
		return new OneOf(Collections.unmodifiableSet(copy));
	}

	public static Query isEqual(OmeaFunction left, OmeaFunction right)
	{
		return new IsEqual(left, right);
	}
}
