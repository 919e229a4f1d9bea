// Stand-in for the maker's torn.netobjects library (not available): written from this project's callers only; see README.
package torn.netobjects;

/** A connection was opened or closed. */
public class ConnectionEvent
{
	private final Connection source;
	private final int event;

	public ConnectionEvent(Connection source, int event)
	{
		this.source = source;
		this.event = event;
	}

	/** @return 1: opened, 2: closed */
	public int getEvent()
	{
		return event;
	}

	public Connection getSource()
	{
		return source;
	}
}
