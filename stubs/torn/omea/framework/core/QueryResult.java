// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.core;

public interface QueryResult
{
	boolean hasNext();

	OmeaObject next();
}
