/*
 * Keeps one lazily created service object per instance name, built by the subclass's
 * createService. A map of per-instance holders is guarded by a read-write lock: lookups first try
 * under the read lock and take the write lock only to add a missing holder. The service itself is
 * created outside the map lock, inside the holder's double-checked getService, so a slow
 * createService blocks only callers asking for the same instance.
 */
package palio.designer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.PalioServer;

public abstract class PerInstanceService<T> {

	private class LazyServiceCreator {

		private final Instance instance;

		/**
		 * Volatile is required for the double-checked locking, so that a thread skipping the
		 * synchronized block sees a fully built service.
		 */
		private volatile T service;

		private LazyServiceCreator(Instance instance) {
			this.instance = instance;
		}

		private T getService() {
			if (service == null) {
				synchronized (this) {
					if (service == null) {
						service = createService(instance);
					}
				}
			}
			return service;
		}
	}

	private final Map<String, LazyServiceCreator> services = new HashMap<String, LazyServiceCreator>();

	private final ReadWriteLock readerWriterLock = new ReentrantReadWriteLock();

	public T getService(String instanceName) {
		LazyServiceCreator service;

		readerWriterLock.readLock().lock();

		try {
			service = services.get(instanceName);
		} finally {
			readerWriterLock.readLock().unlock();
		}

		if (service != null) {
			return service.getService();
		}

		readerWriterLock.writeLock().lock();

		try {
			// Looks up again because another thread may have inserted a holder between the read
			// lock being released and the write lock being taken.
			service = services.get(instanceName);

			if (service == null) {
				Instance instance = PalioServer.getInstance(instanceName);
				// The name-based path rejects unknown instances and instances below READY with a
				// SecurityException; the Instance overload performs no such check.
				if (instance == null) {
					throw new SecurityException("Unknown instance: "
							+ instanceName);
				} else if (!instance
						.isStateMinimumAt(InstanceLifeCycleState.READY)) {
					throw new SecurityException("Instance not ready: "
							+ instanceName);
				} else {
					service = new LazyServiceCreator(instance);
					services.put(instanceName, service);
				}
			}
		} finally {
			readerWriterLock.writeLock().unlock();
		}
		return service.getService();
	}

	public T getService(Instance instance) {
		LazyServiceCreator service;

		readerWriterLock.readLock().lock();

		try {
			// Keys by instance.getName(), so this overload shares holders with the name-based
			// lookup.
			service = services.get(instance.getName());
		} finally {
			readerWriterLock.readLock().unlock();
		}

		if (service != null) {
			return service.getService();
		}

		readerWriterLock.writeLock().lock();

		try {
			service = services.get(instance.getName());

			if (service == null) {
				service = new LazyServiceCreator(instance);
				services.put(instance.getName(), service);
			}
		} finally {
			readerWriterLock.writeLock().unlock();
		}
		return service.getService();
	}

	protected abstract T createService(Instance instance);
}
