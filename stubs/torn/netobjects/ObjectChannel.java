// Stand-in for the maker's torn.netobjects library (not available): written from this project's callers only; see README.
package torn.netobjects;

import java.io.IOException;

/** A two-way stream of serialized objects. */
public interface ObjectChannel
{
	Object readObject() throws IOException, ClassNotFoundException;

	/** Writes and flushes. */
	void writeObject(Object o) throws IOException;

	/** Forgets the objects already written, so that they are written anew. */
	void reset() throws IOException;

	/** Closes the channel; closing it again does nothing. */
	void close();

	boolean isOpen();
}
