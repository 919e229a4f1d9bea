/*
 * Runs a transition's action Palio object and hands its Result back to the caller. The object must
 * return a Result; a missing object is not an error, only a warning.
 */
package palio.modules.hetman.objects;

import palio.PalioException;
import palio.modules.hetman.Result;
import palio.modules.hetman.Transition;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;
import palio.resources.PResources;

/**
 * Transition's action
 */
public class TransitionAction extends TransitionObject {
	private static final String ACTION_OBJECT_CODE_SUFFIX = "action";

	public TransitionAction(Transition transition, String palioObjectCode) {
		super(transition, palioObjectCode);
	}
	
	@Override
	protected String getDefaultPalioObjectCode() {
		// Keyed by the destination state, e.g. prefix "p" and destination "s2" give "p.s2.action".
		return (transition.getProcess().getPrefix() + "." + transition.getDestination().getId() + "." + ACTION_OBJECT_CODE_SUFFIX);
	}

	public Result execute(Object log_id) throws PalioException, HetmanException {
		Object rslt = null;
		try {
			rslt = super.execute(log_id);
			// Any other return value, including null, is rejected with a HetmanException.
			if (rslt == null || !(rslt instanceof Result)) {
				throw new HetmanException(PResources.get("Module.Hetman.Error.Action.InvalidReturnObjectType", Result.class));
			}
			return (Result)rslt;
		} catch(NoSuchObjectException ex) {
			// A missing action only warns and yields Result.TRUE, so the transition proceeds as if
			// the action succeeded.
			getTransition().getProcess().getLogger().warn(PResources.get("Module.Hetman.Warn.NoActionObject", ex.getObjectCode()));
			return Result.TRUE;
		}
	}
}
