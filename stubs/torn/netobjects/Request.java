// Stand-in for the maker's torn.netobjects library (not available): written from this project's callers only; see README.
package torn.netobjects;

import java.io.Serializable;

/** A query sent over a connection. */
public class Request implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Object id;
	private final String query;
	private final Object[] parameters;
	private final String source;
	private final String destination;

	public Request(Object id, String query, Object[] parameters, String source, String destination)
	{
		this.id = id;
		this.query = query;
		this.parameters = parameters;
		this.source = source;
		this.destination = destination;
	}

	public Object getId()
	{
		return id;
	}

	public String getQuery()
	{
		return query;
	}

	public Object[] getParameters()
	{
		return parameters;
	}

	public String getSource()
	{
		return source;
	}

	@Override
	public String toString()
	{
		return query + " from " + source + " to " + destination;
	}
}
