// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.utils;

/** A thread that is created now and started later by its creator. */
public class TraceableThread extends Thread
{
	public TraceableThread(Runnable task, String name)
	{
		super(task, name);
	}
}
