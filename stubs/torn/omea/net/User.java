// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

/** A user authorized by a server. */
public interface User
{
}
