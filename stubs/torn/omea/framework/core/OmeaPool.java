// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.core;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;

/** A kind of objects with named slots: attributes (values) and references (ids of objects of another pool). */
public abstract class OmeaPool implements Serializable
{
	private static final long serialVersionUID = 1L;

	public abstract String getId();

	public abstract boolean isAttribute(String slot);

	public abstract boolean isReference(String slot);

	public abstract boolean isSlotReadonly(String slot);

	public abstract Class<?> getAttributeClass(String slot);

	public abstract OmeaPool getReferencedPool(String slot);

	/** Names of all slots, in declaration order. */
	public abstract Collection<String> getSlotCollection();

	public abstract Comparator<OmeaObjectId> getDefaultComparator();
}
