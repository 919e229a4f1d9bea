// Stand-in for the maker's torn.netobjects library (not available): written from this project's callers only; see README.
package torn.netobjects;

import java.io.IOException;

/** A connection that carries serialized objects. */
public interface Connection
{
	/** Sends an object; on a synchronous (type 0) connection returns the peer's reply, otherwise null. */
	Object sendObject(Object o) throws IOException;

	void close();

	/** Receives the objects of an asynchronous (type 1) connection. */
	void setReceiveHandler(ReceiveHandler handler);
}
