/*
 * Instance event of type LIFE_CYCLE_STATE that also carries a life-cycle state and has no element.
 */
package palio;

public class InstanceLifeCycleStateChangeEvent extends InstanceEvent {
	private final InstanceLifeCycleState lifeCycleState;

	public InstanceLifeCycleStateChangeEvent(Instance instance, InstanceLifeCycleState lifeCycleState) {
		super(instance, Type.LIFE_CYCLE_STATE);
		this.lifeCycleState = lifeCycleState;
	}

	public InstanceLifeCycleState getLifeCycleState() {
		return lifeCycleState;
	}
}
