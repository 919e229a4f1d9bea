// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.utils;

import java.text.ParseException;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

public class QueryUtils
{
	/** Same text form as {@link JavaUtils#parse}, but a malformed text gives a ParseException. */
	public static OmeaObjectId parseId(OmeaPool pool, String text) throws ParseException
	{
		try
		{
			return JavaUtils.parseId(pool, text);
		}
		catch (IllegalArgumentException e)
		{
			ParseException pe = new ParseException(e.getMessage(), 0);
			pe.initCause(e);
			throw pe;
		}
	}
}
