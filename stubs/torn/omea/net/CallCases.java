// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

/** Which users a broadcast reaches. */
public enum CallCases
{
	/** Every user subscribed to the service. */
	ALL
}
