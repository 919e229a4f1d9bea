// Stand-in for the maker's torn.util library (not available): written from this project's callers only; see README.
package torn.util;

import java.util.Collection;
import java.util.LinkedHashSet;

public class CollectionUtils
{
	public static boolean contains(Object[] array, Object o)
	{
		if (array == null)
			return false;
		for (Object element : array)
			if (o == null ? element == null : o.equals(element))
				return true;
		return false;
	}

	/** Union of both collections: elements of a, then those of b, without duplicates. */
	public static <T> Collection<T> sum(Collection<? extends T> a, Collection<? extends T> b)
	{
		Collection<T> result = new LinkedHashSet<T>(a);
		result.addAll(b);
		return result;
	}
}
