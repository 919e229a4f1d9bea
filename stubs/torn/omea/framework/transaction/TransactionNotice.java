// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.transaction;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import torn.omea.framework.core.OmeaObjectId;

/** What one committed transaction created, changed and deleted; the sets are never null. */
public class TransactionNotice implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Object transactionId = UUID.randomUUID();
	private final Set<OmeaObjectId> created;
	private final Set<OmeaObjectId> changed;
	private final Set<OmeaObjectId> deleted;

	/** Null stands for no objects. */
	public TransactionNotice(Set<? extends OmeaObjectId> created, Set<? extends OmeaObjectId> changed, Set<? extends OmeaObjectId> deleted)
	{
		this.created = copy(created);
		this.changed = copy(changed);
		this.deleted = copy(deleted);
	}

	private static Set<OmeaObjectId> copy(Set<? extends OmeaObjectId> ids)
	{
		return ids == null || ids.isEmpty() ? Collections.<OmeaObjectId>emptySet()
				: Collections.unmodifiableSet(new LinkedHashSet<OmeaObjectId>(ids));
	}

	public Set<OmeaObjectId> getCreatedObjects()
	{
		return created;
	}

	public Set<OmeaObjectId> getChangedObjects()
	{
		return changed;
	}

	public Set<OmeaObjectId> getDeletedObjects()
	{
		return deleted;
	}

	/** Unique for every notice, also across servers. */
	public Object getTransactionId()
	{
		return transactionId;
	}

	@Override
	public String toString()
	{
		return "transaction " + transactionId + ": created " + created + ", changed " + changed + ", deleted " + deleted;
	}
}
