// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.functions;

import java.io.Serializable;

/** A value computed for an object in a query (see OmeaFunctions). */
public abstract class OmeaFunction implements Serializable
{
	private static final long serialVersionUID = 1L;

	OmeaFunction()
	{
	}
}
