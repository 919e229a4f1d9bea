// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.meta;

import java.io.Serializable;

import torn.omea.framework.core.OmeaPool;

/** The pools of a context. */
public interface ContextMetaData extends Serializable
{
	/** @return the pool with that id, or null */
	OmeaPool getPool(String id);
}
