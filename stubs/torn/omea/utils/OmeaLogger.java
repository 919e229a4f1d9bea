// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.utils;

import java.util.logging.Logger;

public class OmeaLogger
{
	public static Logger getLogger(String name)
	{
		return Logger.getLogger(name);
	}
}
