// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.core.std;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.meta.StandardContextMetaData;

/**
 * A pool declared by a StandardContextMetaData. Pools are equal by metadata name and pool id, and a
 * deserialized pool resolves to the declared one.
 */
public abstract class StandardPool extends OmeaPool
{
	private static final long serialVersionUID = 1L;

	/** Creates plain in-memory objects. */
	public static final OmeaObjectFactory cubeFactory = new OmeaObjectFactory()
	{
		public OmeaObject createObject(OmeaObjectId id, boolean exists)
		{
			return new CubeObject(id);
		}

		public void signObject(OmeaObject object)
		{
			// an in-memory object has nothing to finish
		}
	};

	private static final class Slot
	{
		final Class<?> attributeClass;
		final OmeaPool referencedPool;
		final boolean readonly;

		Slot(Class<?> attributeClass, OmeaPool referencedPool, boolean readonly)
		{
			this.attributeClass = attributeClass;
			this.referencedPool = referencedPool;
			this.readonly = readonly;
		}
	}

	private final StandardContextMetaData metaData;
	private final String id;
	private final OmeaObjectFactory factory;
	private final Map<String, Slot> slots = Collections.synchronizedMap(new LinkedHashMap<String, Slot>());

	protected StandardPool(StandardContextMetaData metaData, String id, OmeaObjectFactory factory)
	{
		this.metaData = metaData;
		this.id = id;
		this.factory = factory;
	}

	public String getId()
	{
		return id;
	}

	public OmeaObjectFactory getObjectFactory()
	{
		return factory;
	}

	public void addAttribute(String slot, Class<?> attributeClass)
	{
		addAttribute(slot, attributeClass, false);
	}

	/** @param readonly the slot is not written back (e.g. a link to a companion pool) */
	public void addAttribute(String slot, Class<?> attributeClass, boolean readonly)
	{
		slots.put(slot, new Slot(attributeClass, null, readonly));
	}

	public void addReference(String slot, StandardPool pool)
	{
		addReference(slot, pool, false);
	}

	/** @param readonly the slot is not written back (e.g. a link to a companion pool) */
	public void addReference(String slot, StandardPool pool, boolean readonly)
	{
		putReference(slot, pool, readonly);
	}

	void putReference(String slot, OmeaPool pool, boolean readonly)
	{
		slots.put(slot, new Slot(null, pool, readonly));
	}

	/** Adds the reference slot "parent" to this pool. */
	public void addParentReference()
	{
		addReference("parent", this);
	}

	public boolean isAttribute(String slot)
	{
		Slot s = slots.get(slot);
		return s != null && s.referencedPool == null;
	}

	public boolean isReference(String slot)
	{
		Slot s = slots.get(slot);
		return s != null && s.referencedPool != null;
	}

	public boolean isSlotReadonly(String slot)
	{
		Slot s = slots.get(slot);
		return s != null && s.readonly;
	}

	public Class<?> getAttributeClass(String slot)
	{
		Slot s = slots.get(slot);
		return s == null ? null : s.attributeClass;
	}

	public OmeaPool getReferencedPool(String slot)
	{
		Slot s = slots.get(slot);
		return s == null ? null : s.referencedPool;
	}

	public Collection<String> getSlotCollection()
	{
		synchronized (slots)
		{
			return Collections.unmodifiableList(new ArrayList<String>(slots.keySet()));
		}
	}

	private String metaDataName()
	{
		return metaData == null ? null : metaData.getName();
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof StandardPool))
			return false;
		StandardPool other = (StandardPool) o;
		return id.equals(other.id) && Objects.equals(metaDataName(), other.metaDataName());
	}

	@Override
	public int hashCode()
	{
		return id.hashCode();
	}

	@Override
	public String toString()
	{
		return id;
	}

	protected Object writeReplace()
	{
		return new Ref(metaData, id);
	}

	/** Serialized form: the declaring metadata (itself resolved to the registered one) and the pool id. */
	private static final class Ref implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final ContextMetaData metaData;
		private final String id;

		Ref(ContextMetaData metaData, String id)
		{
			this.metaData = metaData;
			this.id = id;
		}

		private Object readResolve() throws ObjectStreamException
		{
			OmeaPool pool = metaData == null ? null : metaData.getPool(id);
			if (pool == null)
				throw new InvalidObjectException("Unknown pool " + id + " of " + metaData);
			return pool;
		}
	}

	/** A plain in-memory object: slot values in a map (serializable, as remote contexts send them). */
	private static final class CubeObject implements OmeaObject, Serializable
	{
		private static final long serialVersionUID = 1L;

		private final OmeaObjectId id;
		private final Map<String, Object> values = new HashMap<String, Object>();
		private boolean permanent;
		private boolean transitory;

		CubeObject(OmeaObjectId id)
		{
			this.id = id;
			if (id instanceof PairPool.Id)
			{
				PairPool pool = (PairPool) id.getPool();
				values.put(pool.getLeftSlot(), ((PairPool.Id) id).getLeft());
				values.put(pool.getRightSlot(), ((PairPool.Id) id).getRight());
			}
		}

		public OmeaObjectId getId()
		{
			return id;
		}

		public OmeaPool getPool()
		{
			return id.getPool();
		}

		public synchronized Object getAttribute(String slot)
		{
			return values.get(slot);
		}

		public synchronized OmeaObjectId getReference(String slot)
		{
			return (OmeaObjectId) values.get(slot);
		}

		public synchronized void setAttribute(String slot, Object value)
		{
			values.put(slot, value);
		}

		public synchronized void setReference(String slot, OmeaObjectId value)
		{
			values.put(slot, value);
		}

		public synchronized void makePermanent()
		{
			permanent = true;
			transitory = false;
		}

		public synchronized void makeTransitory()
		{
			transitory = true;
			permanent = false;
		}

		@Override
		public synchronized String toString()
		{
			return id + (permanent ? " (new)" : transitory ? " (deleted)" : "") + values;
		}
	}
}
