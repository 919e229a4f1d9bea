// Stand-in for the maker's torn.netobjects library (not available): written from this project's callers only; see README.
package torn.netobjects;

/** Where a manager reports what happens. */
public interface Logger
{
	void log(Throwable t);

	void log(String message);
}
