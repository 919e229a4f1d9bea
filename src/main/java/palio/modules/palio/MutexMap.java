package palio.modules.palio;

import java.util.HashMap;

import palio.Logger;

/**
 * Class implements map with mutexes
 */
public class MutexMap {

	protected HashMap<Object, Mutex> mutexMap;
	protected String mapName;
	protected boolean logOperations;

	public MutexMap() {
		resetMutexMap();
	}

	public MutexMap(String name, boolean isLogged) {
		resetMutexMap();
		mapName = name;
		logOperations = isLogged;
	}

	private void resetMutexMap() {
		mutexMap = new HashMap<Object, Mutex>();
		mapName = "";
		logOperations = false;
	}

	public String getName() {
		return mapName;
	}

	public void setName(String name) {
		mapName = name;
	}

	public boolean getLogging() {
		return logOperations;
	}

	public void setLogging(boolean isLogged) {
		logOperations = isLogged;
	}

	/**
	 * Gets the lock for the specified key. Lock must be disposed after use.
	 *
	 * @param key key for mutex
	 * @return locking this in critical section will cause mutual exclusion with
	 *         other threads that requested mutex for same key
	 */
	public synchronized Mutex getLock(Object key) {
		Mutex mutex = mutexMap.get(key);
		if (mutex == null) {
			mutex = new Mutex(key);
			mutexMap.put(key, mutex);
		}
		mutex.incRefCount();
		if (logOperations) {
			Logger.debug("mutexMap " + mapName + ": getLock, key:" + key + ", refCount:" + mutex.getRefCount());
		}
		return mutex;
	}

    /**
     * Disposes the mutex
     *
     * @param mutex - mutex to dispose
     */
	public synchronized void disposeLock(Mutex mutex) {
		if (logOperations) {
			Logger.debug("mutexMap " + mapName + ": disposeLock, key:" + mutex.getKey() + ", refCount:" + mutex.getRefCount());
		}
		mutex.decRefCount();
		if (mutex.getRefCount() == 0) {
			mutexMap.remove(mutex.getKey());
			if (logOperations) {
				Logger.debug("mutexMap " + mapName + ": disposeLock, key:" + mutex.getKey() + " disposed");
			}
		}
	}

}
