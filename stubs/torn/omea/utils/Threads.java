// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.utils;

public class Threads
{
	public static Thread startAsynchronous(String name, boolean daemon, Runnable task)
	{
		Thread thread = new Thread(task, name);
		thread.setDaemon(daemon);
		thread.start();
		return thread;
	}

	public static Thread startAsynchronous(boolean daemon, Runnable task)
	{
		Thread thread = new Thread(task);
		thread.setDaemon(daemon);
		thread.start();
		return thread;
	}
}
