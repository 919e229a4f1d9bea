// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

/** The default timeouts of a client. */
public class DefaultTimeouts
{
}
