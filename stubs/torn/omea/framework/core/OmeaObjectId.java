// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.core;

import java.io.Serializable;

/** Identity of an object: its pool and a key; equal ids denote the same object. */
public abstract class OmeaObjectId implements Serializable
{
	private static final long serialVersionUID = 1L;

	public abstract OmeaPool getPool();
}
