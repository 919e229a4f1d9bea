// Stand-in for the maker's torn.netobjects library (not available): written from this project's callers only; see README.
package torn.netobjects;

public interface ConnectionListener
{
	void connectionEvent(ConnectionEvent e);
}
