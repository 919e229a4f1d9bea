// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.utils;

import java.text.ParseException;
import java.util.Arrays;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.util.FormatHandlers;

public final class JavaUtils
{
	/** Separates the left and right key in the text form of a PairPool.Id. */
	private static final char PAIR_SEPARATOR = ':';

	private JavaUtils()
	{
	}

	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean eq(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public static boolean neq(Object a, Object b)
	{
		return !eq(a, b);
	}

	/** Null and an empty password are the same password. */
	public static boolean comparePasswords(byte[] a, byte[] b)
	{
		if (a == null || a.length == 0)
			return b == null || b.length == 0;
		return Arrays.equals(a, b);
	}

	/** Null and an empty password are the same password. */
	public static boolean comparePasswords(String a, String b)
	{
		return isEmpty(a) ? isEmpty(b) : a.equals(b);
	}

	/** Text form of an id: the key of a SimplePool.Id, "left:right" keys of a PairPool.Id. */
	public static String format(OmeaObjectId id)
	{
		if (id instanceof SimplePool.Id)
		{
			SimplePool.Id simple = (SimplePool.Id) id;
			return FormatHandlers.formatHandlerForClass(((SimplePool) simple.getPool()).getKeyClass()).format(simple.getKey());
		}
		if (id instanceof PairPool.Id)
		{
			PairPool.Id pair = (PairPool.Id) id;
			return format(pair.getLeft()) + PAIR_SEPARATOR + format(pair.getRight());
		}
		throw new IllegalArgumentException("Unsupported id: " + id);
	}

	/** Reverse of {@link #format(OmeaObjectId)}; a malformed text gives an IllegalArgumentException. */
	public static OmeaObjectId parse(OmeaPool pool, String text)
	{
		try
		{
			return parseId(pool, text);
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	static OmeaObjectId parseId(OmeaPool pool, String text) throws ParseException
	{
		if (text == null)
			throw new ParseException("No id text for pool " + pool.getId(), 0);
		if (pool instanceof SimplePool)
		{
			SimplePool simple = (SimplePool) pool;
			return simple.getObjectId(FormatHandlers.formatHandlerForClass(simple.getKeyClass()).parse(text));
		}
		if (pool instanceof PairPool)
		{
			PairPool pair = (PairPool) pool;
			int at = text.indexOf(PAIR_SEPARATOR);
			if (at < 0)
				throw new ParseException("Not a pair id: " + text, 0);
			return pair.getObjectId(parseId(pair.getLeftPool(), text.substring(0, at)), parseId(pair.getRightPool(), text.substring(at + 1)));
		}
		throw new ParseException("Unsupported pool: " + pool, 0);
	}
}
