// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.lang.classes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class infos of the classes one class loader sees, one info per class.
 */
public class LocalPalioClassRegistry {
	private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();
	static {
		for (Class<?> c : new Class<?>[] { void.class, boolean.class, byte.class, char.class, short.class,
				int.class, long.class, float.class, double.class })
			PRIMITIVES.put(c.getName(), c);
	}

	private final ClassLoader classLoader;
	private final PalioClassMapping mapping;
	private final Map<Class<?>, LocalPalioClassInfo> infos = new HashMap<Class<?>, LocalPalioClassInfo>();

	/**
	 * @param classLoader	loader the classes are looked up with
	 * @param mapping		translates Palio class names to Java ones; null if names are Java names only
	 */
	public LocalPalioClassRegistry(ClassLoader classLoader, PalioClassMapping mapping) {
		this.classLoader = classLoader;
		this.mapping = mapping;
	}

	/**
	 * @param className	Java (or, with a mapping, Palio) class name, as Class.getName() writes it
	 * @param required	whether an unknown class is an error (otherwise the answer is null)
	 */
	public LocalPalioClassInfo getClass(String className, boolean required) throws PalioClassRegistryException {
		String javaName = mapping != null ? mapping.getJavaClassName(className) : null;
		if (javaName == null)
			javaName = className;
		Class<?> c = PRIMITIVES.get(javaName);
		if (c == null) {
			try {
				c = Class.forName(javaName, false, classLoader);
			} catch (ClassNotFoundException | LinkageError e) {
				if (required)
					throw new PalioClassRegistryException("Unknown class: " + className + " (" + e + ")");
				return null;
			}
		}
		return getClass(c);
	}

	public LocalPalioClassInfo getClass(Class<?> c) {
		synchronized (infos) {
			LocalPalioClassInfo info = infos.get(c);
			if (info == null) {
				info = new LocalPalioClassInfo(c);
				infos.put(c, info);
			}
			return info;
		}
	}

	public List<LocalPalioClassInfo> getClasses(Class<?>[] classes) {
		List<LocalPalioClassInfo> result = new ArrayList<LocalPalioClassInfo>(classes.length);
		for (Class<?> c : classes)
			result.add(getClass(c));
		return result;
	}
}
