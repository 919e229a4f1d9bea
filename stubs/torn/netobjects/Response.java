// Stand-in for the maker's torn.netobjects library (not available): written from this project's callers only; see README.
package torn.netobjects;

import java.io.Serializable;

/** The answer to a Request: a result, or the exception when not successful. */
public class Response implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Object id;
	private final boolean successful;
	private final Object result;
	private final String source;
	private final String destination;

	public Response(Object id, boolean successful, Object result, String source, String destination)
	{
		this.id = id;
		this.successful = successful;
		this.result = result;
		this.source = source;
		this.destination = destination;
	}

	public Object getResult()
	{
		return result;
	}

	public boolean wasSuccessful()
	{
		return successful;
	}

	@Override
	public String toString()
	{
		return (successful ? "result " : "failure ") + result + " for " + id + " from " + source + " to " + destination;
	}
}
