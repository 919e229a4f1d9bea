/*
 * A register bound to a platform instance that drops cached entries on that instance's events. It
 * drops all entries on refresh, and one entry when a changed PObject's code is registered.
 */
package evvotix.commons.register;

import palio.Current;
import palio.Instance;
import palio.InstanceEvent;
import palio.InstanceListener;
import palio.PalioException;
import palio.pelements.PObject;

public abstract class InstanceAwareRegister<T> extends Register<T> implements InstanceListener {

	private final Instance palioInstance;

	public InstanceAwareRegister(Instance palioInstance) {
		// If no instance is passed, the current one is used, and construction fails when there is
		// none.
		if (palioInstance == null) {
			Current current = Instance.getCurrent();
			if (current == null) {
				throw new RuntimeException("Unable to retrive current evvoTix Instance");
			}
			palioInstance = current.getInstance();
		}
		this.palioInstance = palioInstance;
		this.palioInstance.addInstanceListener(this);		
	}

	public InstanceAwareRegister(){
		this(null);
	}

	@Override
	public void handleInstanceEvent(InstanceEvent event) throws PalioException {
		switch (event.getEventType()) {
			case REFRESH:
				clear();
				break;
			case ELEMENT_CHANGED:
				if (event.getElement() instanceof PObject) {
					String elementCode = ((PObject) event.getElement()).getCode();
					// Only codes with a non-null entry are cleared, and other event types are
					// ignored.
					if (get(elementCode) != null) {
						clear(elementCode);
					}
				}
				break;
		}
	}

}
