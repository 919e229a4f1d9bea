// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.lang.classes;

import java.util.HashMap;
import java.util.Map;

/**
 * Class descriptions for the designer, by class name: each is read once, on its first request,
 * by {@link #readClassInternalData(String)}, and kept.
 */
public abstract class RemotePalioClassRegistry {
	private final Map<String, RemotePalioClassInfo> classes = new HashMap<String, RemotePalioClassInfo>();

	public RemotePalioClassRegistry() {
	}

	/** @return the description of the class, or null if there is no such class */
	protected abstract RemotePalioClassInternalData readClassInternalData(String className) throws PalioClassRegistryException;

	/**
	 * @param required	whether an unknown class is an error (otherwise the answer is null)
	 */
	public RemotePalioClassInfo getClass(String className, boolean required) throws PalioClassRegistryException {
		synchronized (classes) {
			RemotePalioClassInfo info = classes.get(className);
			if (info != null)
				return info;
		}
		RemotePalioClassInternalData data = readClassInternalData(className);
		if (data == null) {
			if (required)
				throw new PalioClassRegistryException("Unknown class: " + className);
			return null;
		}
		synchronized (classes) {
			RemotePalioClassInfo info = classes.get(className);
			if (info == null) {
				info = new RemotePalioClassInfo(data);
				classes.put(className, info);
			}
			return info;
		}
	}
}
