// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;

public interface OmeaContext
{
	/** @throws torn.omea.framework.errors.OmeaObjectDoesNotExistException if there is no such object */
	OmeaObject get(OmeaObjectId id) throws OmeaException;

	QueryResult select(Query query);

	ContextMetaData getMetaData();
}
