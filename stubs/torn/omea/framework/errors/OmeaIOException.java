// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.errors;

/** A failure of the connection to the other side of a call. */
public class OmeaIOException extends OmeaException
{
	private static final long serialVersionUID = 1L;

	public OmeaIOException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
