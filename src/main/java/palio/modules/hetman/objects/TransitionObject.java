/*
 * Ties a hetman object to a transition, taking its process from that transition and giving the
 * transition to callers.
 */
package palio.modules.hetman.objects;

import palio.modules.hetman.Transition;

/**
 * Hetman object belonging to a transition
 */
public abstract class TransitionObject extends HetmanObject {
	protected final Transition transition;

	public TransitionObject(Transition transition, String palioObjectCode) {
		super(transition.getProcess(), palioObjectCode);
		this.transition = transition;
	}

	public Transition getTransition() {
		return transition;
	}
}
