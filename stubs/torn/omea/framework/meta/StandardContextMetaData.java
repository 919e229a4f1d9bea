// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.meta;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.core.std.StandardPool;

/**
 * Metadata declared in code by a singleton subclass. Each instance registers under its name, and serialized
 * metadata (and its pools) resolve to the registered instance.
 */
public class StandardContextMetaData implements ContextMetaData
{
	private static final long serialVersionUID = 1L;

	private static final Map<String, StandardContextMetaData> registry = new ConcurrentHashMap<String, StandardContextMetaData>();

	private final String name;
	private final Map<String, StandardPool> pools = new LinkedHashMap<String, StandardPool>();

	protected StandardContextMetaData(String name)
	{
		this.name = name;
		registry.put(name, this);
	}

	public String getName()
	{
		return name;
	}

	public OmeaPool getPool(String id)
	{
		synchronized (pools)
		{
			return pools.get(id);
		}
	}

	protected SimplePool createSimplePool(String id, Class<?> keyClass)
	{
		return createSimplePool(id, keyClass, StandardPool.cubeFactory);
	}

	protected SimplePool createSimplePool(String id, Class<?> keyClass, OmeaObjectFactory factory)
	{
		return add(new SimplePool(this, id, keyClass, factory));
	}

	/** A simple pool of named values; its slots "name" and "value" are mapped by the project's database. */
	protected SimplePool createDictionary(String id, Class<?> keyClass)
	{
		SimplePool pool = createSimplePool(id, keyClass);
		pool.addAttribute("name", String.class);
		pool.addAttribute("value", String.class);
		return pool;
	}

	protected PairPool createPairPool(String id, OmeaPool left, OmeaPool right, String leftSlot, String rightSlot)
	{
		return add(new PairPool(this, id, left, right, leftSlot, rightSlot, StandardPool.cubeFactory));
	}

	private <P extends StandardPool> P add(P pool)
	{
		synchronized (pools)
		{
			if (pools.containsKey(pool.getId()))
				throw new IllegalArgumentException("Pool " + pool.getId() + " already declared in " + name);
			pools.put(pool.getId(), pool);
		}
		return pool;
	}

	@Override
	public String toString()
	{
		return name;
	}

	protected Object writeReplace()
	{
		return new Ref(getClass().getName(), name);
	}

	/** Serialized form: the class that declares the metadata and its name. */
	private static final class Ref implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final String className;
		private final String name;

		Ref(String className, String name)
		{
			this.className = className;
			this.name = name;
		}

		private Object readResolve() throws ObjectStreamException
		{
			try
			{
				// loading the class declares its singleton
				Class.forName(className, true, StandardContextMetaData.class.getClassLoader());
			}
			catch (ClassNotFoundException e)
			{
				throw new InvalidObjectException("Unknown metadata class " + className);
			}
			StandardContextMetaData metaData = registry.get(name);
			if (metaData == null)
				throw new InvalidObjectException("Unknown metadata " + name);
			return metaData;
		}
	}
}
