package evvotix.commons.register;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import evvotix.commons.builder.Builder;

/**
 * Register of objects. Object builders can be registered using name (id).
 * The same name/id may be used for later retrieval of the object. Registered
 * builder will be invoked form the first retrieval. 
 * 
 * @param <T> - generic type of the returned objects.
 */
public class Register<T> {

	private final ReadWriteLock registerLock = new ReentrantReadWriteLock();
	private final Map<String, Builder<T>> builders = new HashMap<>();
	private final Map<String, T> items = new HashMap<>();

	/**
	 * Rgisters builder under given name. Registered builder will be invoked by
	 * first call to {@link #get(java.lang.String) } method.
	 * @param objName name assigned to the builder.
	 * @param objBuilder builder assigned to given name.
	 */
	public void register(String objName, Builder<T> objBuilder) {
		try {
			registerLock.writeLock().lock();
			builders.put(objName, objBuilder);
		} finally {
			registerLock.writeLock().unlock();
		}
	}

	/**
	 * Assigns given object to the given name.
	 * @param objName name assignet to the object
	 * @param obj object to assing.
	 */
	public void register(String objName, T obj) {
		try {
			registerLock.writeLock().lock();
			items.put(objName, obj);
		} finally {
			registerLock.writeLock().unlock();
		}
	}

	/**
	 * Gets/builds instance of the object.
	 * @param objName name of the object to retrieve
	 * @return object assigned to the given name (id).
	 */
	public T get(String objName) {
		registerLock.readLock().lock();
		try {
			T it = items.get(objName);
			if (it == null) {
				try {
					registerLock.readLock().unlock();
					registerLock.writeLock().lock();//must release read lock before acquiring write lock
					//recheck state
					it = items.get(objName);
					if (it == null) {
						Builder<T> builder = builders.get(objName);
						if (builder == null) {
							return null;
						}
						//create instance  of the requested object 
						it = builder.build();
						items.put(objName, it);
					}
				} finally {
					//downgrade lock (reacquire read without releasing write), reenterability is important

					registerLock.readLock().lock();
					registerLock.writeLock().unlock();
				}
			}
			return it;
		} finally {
			registerLock.readLock().unlock();
		}
	}

	/**
	 * Gets names of all registered builders
	 * @return names of the registered builders.
	 */
	public Set<String> getBuilderNames() {
		try {
			registerLock.readLock().lock();
			return Collections.unmodifiableSet(builders.keySet());
		} finally {
			registerLock.readLock().unlock();
		}
	}

	/**
	 * Unregisters the builder and object named by <code>objName</code>
	 * @param objName name of the object/builder to unregister.
	 */
	public void unregister(String objName) {
		try {
			registerLock.writeLock().lock();
			builders.remove(objName);
			items.remove(objName);
		} finally {
			registerLock.writeLock().unlock();
		}
	}

	/** Clears element cache (for all registered builders).*/
	public void clear() {
		try {
			registerLock.writeLock().lock();
			items.clear();
		} finally {
			registerLock.writeLock().unlock();
		}
	}

	/**
	 * Clears cache for the object builded by builder registered under given name.
	 * @param objName name of the builder.
	 */
	public void clear(String objName) {
		try {
			registerLock.writeLock().lock();
			items.remove(objName);
		} finally {
			registerLock.writeLock().unlock();
		}
	}

}
