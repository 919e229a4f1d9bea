// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.core;

public interface OmeaObject
{
	OmeaObjectId getId();

	OmeaPool getPool();

	Object getAttribute(String slot);

	OmeaObjectId getReference(String slot);

	void setAttribute(String slot, Object value);

	void setReference(String slot, OmeaObjectId value);

	/** Marks a new object to be inserted. */
	void makePermanent();

	/** Marks an object to be deleted. */
	void makeTransitory();
}
