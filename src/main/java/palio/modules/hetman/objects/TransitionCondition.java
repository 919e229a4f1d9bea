/*
 * Decides whether a transition may be taken: a process-wide common condition is checked first,
 * then the transition's own condition object. Both must succeed; the first failing Result is
 * returned.
 */
package palio.modules.hetman.objects;

import palio.PalioException;
import palio.modules.hetman.Result;
import palio.modules.hetman.Transition;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;
import palio.resources.PResources;

/**
 * Transition's condition
 */
public class TransitionCondition extends TransitionObject {
	private static final String CONDITION_OBJECT_CODE_SUFFIX = "condition";
	
	public TransitionCondition(Transition transition, String palioObjectCode) {
		super(transition, palioObjectCode);
	}	
	
	@Override 
	protected String getDefaultPalioObjectCode() {
		// Keyed by the destination state, e.g. prefix "p" and destination "s2" give
		// "p.s2.condition".
		return (transition.getProcess().getPrefix() + "." + transition.getDestination().getId() + "." + CONDITION_OBJECT_CODE_SUFFIX);
	}

	public Result execute(Object log_id) throws PalioException, HetmanException {
		try {
			Result commonConditionResult = getProcess().getProcessManager().checkCommonCondition(log_id);
			// A null common result counts as a pass; an unsuccessful one is returned without
			// running this transition's own condition.
			if (commonConditionResult != null && !commonConditionResult.isSuccessful()) {
				return commonConditionResult;
			}
			Object rslt = super.execute(log_id);
			// Any other return value, including null, is rejected with a HetmanException.
			if (rslt == null || !(rslt instanceof Result)) {
				throw new HetmanException(PResources.get("Module.Hetman.Error.Condition.InvalidReturnObjectType", Result.class));
			}
			return (Result)rslt;
		} catch(NoSuchObjectException ex) {
			// A missing condition object warns and yields Result.TRUE, so the transition is
			// allowed.
			getTransition().getProcess().getLogger().warn(PResources.get("Module.Hetman.Warn.NoConditionObject", ex.getObjectCode()));
			return Result.TRUE;
		}
	}
}
