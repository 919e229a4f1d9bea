/*
 * Delivers published event objects to listeners that were registered under an event class's name.
 * subscribe wraps each listener class and adds it to the manager for that class name, creating the
 * manager if it does not exist yet. publish walks every manager and resolves its name through
 * Groovy. It fires each manager whose class is assignable from the event's runtime class, so a
 * subscriber to a supertype also receives events of its subclasses.
 */
package palio.modules;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import palio.Groovy;
import palio.Instance;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;
import palio.util.events.EventListener;
import palio.util.events.EventListenerManager;

public class EventBus extends Module {
	/**
	 * Insertion order decides the order in which publish visits managers; every access goes
	 * through the lock on the next line.
	 */
	private final Map<String, EventListenerManager<Object>> eventListenerManagers = new LinkedHashMap<>();
	private final ReentrantReadWriteLock eventListenerManagersLock = new ReentrantReadWriteLock();
	
	static {
		ModuleManager.registerModule("eventbus", EventBus.class, 3);
	}

	public EventBus(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	public String getVersion() {
		return "1.0.1";
	}

	public <T> void subscribe(Class<? extends EventListener<T>> listenerClass, Class<T> eventClass) {
		getManager(eventClass.getCanonicalName()).addEventListener(new PalioObjectEventListener(listenerClass));
	}

	public void subscribe(String listenerClassName, String eventClassName) throws PalioException {
		try {
			getManager(eventClassName).addEventListener(new PalioObjectEventListener(Groovy.getClass(listenerClassName)));
		} catch (ClassNotFoundException ex) {
			throw new PalioException(ex);
		}
	}

	public void publish(Object event) throws PalioException {
		if (event == null)
			return;
		
		Class<?> publishedEventClass = event.getClass();

		Map<String, EventListenerManager<Object>> managersSnapshot;
		eventListenerManagersLock.readLock().lock();
		try {
			// Dispatching from a copy means no lock is held while listeners run, so a listener can
			// subscribe without blocking. Subscriptions made during a publish are only seen by
			// later publishes.
			managersSnapshot = new LinkedHashMap<>(eventListenerManagers);
		}
		finally {
			eventListenerManagersLock.readLock().unlock();
		}

		for (Map.Entry<String, EventListenerManager<Object>> entry : managersSnapshot.entrySet()) {
			try {
				Class<?> entryEventClass = Groovy.getClass(entry.getKey());
				// For example, an ArrayList event fires managers keyed java.util.List and
				// java.util.ArrayList, in subscription order.
				if (entryEventClass.isAssignableFrom(publishedEventClass))
					entry.getValue().invokeEventListeners(event);
			} catch (ClassNotFoundException ex) {
				// A single unresolvable key aborts the whole publish, so managers after it are
				// skipped.
				throw new PalioException(ex);
			}
		}
	}

	private EventListenerManager<Object> getManager(String eventClassName) {
		EventListenerManager<Object> manager = null;

		try {
			eventListenerManagersLock.readLock().lock();
			manager = eventListenerManagers.get(eventClassName);
			if (manager == null) {
				// A read lock cannot be upgraded, so it is dropped first; another thread may
				// insert in this gap, hence the second lookup below.
				eventListenerManagersLock.readLock().unlock();
				eventListenerManagersLock.writeLock().lock();
				try {
					manager = eventListenerManagers.get(eventClassName);
					if (manager == null) {
						manager = new EventListenerManager<Object>();
						eventListenerManagers.put(eventClassName, manager);
					}
				}
				finally {
					// Taking the read lock back before releasing the write lock keeps the final
					// unlock balanced on every path.
					eventListenerManagersLock.readLock().lock();
					eventListenerManagersLock.writeLock().unlock();
				}
			}

			return manager;
		}
		finally {
			eventListenerManagersLock.readLock().unlock();
		}
	}

	private class PalioObjectEventListener implements EventListener<Object> {
		private final String eventListenerClassName;

		public PalioObjectEventListener(Class<? extends EventListener<?>> eventListenerClass) {
			// Only the name is kept, and the class is looked up again on each invoke.
			this.eventListenerClassName = eventListenerClass.getCanonicalName();
		}

		@SuppressWarnings("unchecked")
		public void invoke(Object event) {
			Class<?> objectClass = null;
			try {
				objectClass = Groovy.getClass(eventListenerClassName);
			} catch (ClassNotFoundException ex) {
				// These unchecked exceptions are not caught by publish, so they reach the
				// publisher.
				Logger.error("[EventBus] No definition of class", ex);
				throw new RuntimeException("No definition of class", ex);
			}

			if (!EventListener.class.isAssignableFrom(objectClass)) {
				Logger.error("[EventBus] Event listener must implement " + EventListener.class.getCanonicalName());
				throw new ClassCastException("Event listener must implement " + EventListener.class.getCanonicalName());
			}

			// A fresh listener instance is created for each event, so no state carries over
			// between events.
			try {
				((EventListener)objectClass.newInstance()).invoke(event);
			} catch (InstantiationException ex) {
				Logger.error("[EventBus] Event listener must have public no args constructor", ex);
				throw new RuntimeException("Event listener must have public no args constructor", ex);
			} catch (IllegalAccessException ex) {
				Logger.error("[EventBus] Event listener must have public no args constructor", ex);
				throw new RuntimeException("Event listener must have public no args constructor", ex);
			}
		}
	}
}
