package palio.util.events;

/**
 * Listener of events of type <code>T</code>, registered in an {@link EventListenerManager}.
 */
public interface EventListener<T> {

	void invoke(T event);

}
