package palio.modules.palio;

/**
 * Named lock handed out by {@link MutexMap}: callers synchronize on it. It counts the users holding it,
 * so the map can drop it when the last one disposes it (the counter is changed under the map's lock).
 */
public class Mutex {

	private final Object key;
	private int refCount;

	public Mutex(Object key) {
		this.key = key;
	}

	public Object getKey() {
		return key;
	}

	public int getRefCount() {
		return refCount;
	}

	public void incRefCount() {
		refCount++;
	}

	public void decRefCount() {
		refCount--;
	}

}
