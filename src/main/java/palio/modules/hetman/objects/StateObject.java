/*
 * Ties a hetman object to a state, taking its process from that state.
 */
package palio.modules.hetman.objects;

import palio.modules.hetman.State;

/**
 * Hetman object belonging to a state
 */
public abstract class StateObject extends HetmanObject {
	protected final State state;

	public StateObject(State state, String palioObjectCode) {
		super(state.getProcess(), palioObjectCode);
		this.state = state;
	}
}
