// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.errors;

/** Error of the object framework; it is sent to remote clients, so it stays Serializable. */
public class OmeaException extends Exception
{
	private static final long serialVersionUID = 1L;

	public OmeaException(String message)
	{
		super(message);
	}

	public OmeaException(Throwable cause)
	{
		super(cause);
	}

	public OmeaException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
