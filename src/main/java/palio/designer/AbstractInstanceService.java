/*
 * Runs a subclass's initialize step once, when the wrapped instance reaches a chosen life cycle
 * state or higher. If the instance is already there it runs at once; otherwise a listener waits
 * for a state change event of that level. tryInitialize is synchronized and guarded by the
 * initialized flag, so the listener path and the direct path cannot both run initialize. After the
 * first run the listener is removed.
 */
package palio.designer;

import palio.Instance;
import palio.InstanceEvent;
import palio.InstanceLifeCycleState;
import palio.InstanceLifeCycleStateChangeEvent;
import palio.InstanceListener;
import palio.PalioException;

public abstract class AbstractInstanceService {

	private boolean initialized = false;

	protected final Instance instance;

	private InstanceListener instanceListener;
	
	public AbstractInstanceService(Instance instance) {
		this.instance = instance;
	}

	protected void initializeOn(final InstanceLifeCycleState initializeOn) {
		if(instance.getState().isEqualOrHigherThan(initializeOn)) {
			tryInitialize();
		} else {
			instanceListener = new InstanceListener() {

				@Override
				public void handleInstanceEvent(InstanceEvent event)
						throws PalioException {
					if(event instanceof InstanceLifeCycleStateChangeEvent
							&& ((InstanceLifeCycleStateChangeEvent)event).getLifeCycleState().isEqualOrHigherThan(initializeOn)) {
						tryInitialize();
					}
				}
			};
			instance.addInstanceListener(instanceListener);
			// Checks again after registering the listener, to cover a state change that happened
			// between the first check and addInstanceListener; a second call is harmless because
			// of the flag.
			if(instance.getState().isEqualOrHigherThan(initializeOn)) {
				tryInitialize();
			}
		}
	}
	
	private synchronized void tryInitialize() {
		if(initialized) {
			return;
		}
		initialize();
		instance.removeInstanceListener(instanceListener);
		initialized = true;
	}
	
	protected abstract void initialize();
	
	public boolean isInitialized() {
		return initialized;
	}
	
}
