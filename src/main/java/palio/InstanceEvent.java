/*
 * Event object that records what happened on an instance: the instance, a Type, and the element
 * involved when there is one. All three fields are final.
 */
package palio;

import palio.pelements.PElement;

public class InstanceEvent {
	public enum Type {
		ELEMENT_CHANGED,
		REFRESH,
		INSTANCE_STARTED,
		LIFE_CYCLE_STATE;
	}

	private final Instance instance;
	private final Type eventType;
	private final PElement element;

	/**
	 * The element is null for events that concern no single element.
	 */
	public InstanceEvent(Instance instance, Type eventType) {
		this(instance, eventType, null);
	}

	public InstanceEvent(Instance instance, Type eventType, PElement element) {
		this.instance = instance;
		this.eventType = eventType;
		this.element = element;
	}

	public Type getEventType() {
		return eventType;
	}

	public PElement getElement() {
		return element;
	}

	public Instance getInstance() {
		return instance;
	}
}
