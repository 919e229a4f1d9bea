package palio.util.events;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of one kind of event and passes each event to all of them, in the order they were added.
 * Safe for use by many threads: listeners may be added while events are delivered.
 */
public class EventListenerManager<T> {

	private final CopyOnWriteArrayList<EventListener<T>> listeners = new CopyOnWriteArrayList<EventListener<T>>();

	public void addEventListener(EventListener<T> listener) {
		listeners.add(listener);
	}

	public void invokeEventListeners(T event) {
		for (EventListener<T> listener : listeners) {
			listener.invoke(event);
		}
	}

}
