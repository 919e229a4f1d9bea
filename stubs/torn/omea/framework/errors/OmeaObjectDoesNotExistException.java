// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.errors;

import torn.omea.framework.core.OmeaObjectId;

/** Thrown by OmeaContext.get for an id that has no object. */
public class OmeaObjectDoesNotExistException extends OmeaException
{
	private static final long serialVersionUID = 1L;

	public OmeaObjectDoesNotExistException(OmeaObjectId id)
	{
		super("Object does not exist: " + id);
	}
}
