// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaPool;

public class OmeaFunctions
{
	/** The value of an attribute slot of the object. */
	public static final class Attribute extends OmeaFunction
	{
		private static final long serialVersionUID = 1L;

		public final OmeaPool pool;
		public final String slot;

		Attribute(OmeaPool pool, String slot)
		{
			this.pool = pool;
			this.slot = slot;
		}

		@Override
		public String toString()
		{
			return pool + "." + slot;
		}
	}

	/** A constant. */
	public static final class Fixed extends OmeaFunction
	{
		private static final long serialVersionUID = 1L;

		public final Object value;

		Fixed(Object value)
		{
			this.value = value;
		}

		@Override
		public String toString()
		{
			return String.valueOf(value);
		}
	}

	public static OmeaFunction attribute(OmeaPool pool, String slot)
	{
		return new Attribute(pool, slot);
	}

	public static OmeaFunction fixed(Object value)
	{
		return new Fixed(value);
	}
}
