// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

public interface OmeaObjectFactory
{
	/** Creates the object of an id; exists tells whether it is loaded from storage or new. */
	OmeaObject createObject(OmeaObjectId id, boolean exists) throws OmeaException;

	/** Called when the object got its final state. */
	void signObject(OmeaObject object);
}
