/*
 * Renders a transition's form by running its companion Action and Init objects first and then the
 * form object itself.
 */
package palio.modules.hetman.objects;

import palio.PalioException;
import palio.modules.hetman.Transition;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;
import palio.resources.PResources;

public class TransitionForm extends TransitionObject {
	private static final String FORM_OBJECT_CODE_SUFFIX = "form";
	
	/**
	 * Both are built with no code, so their codes derive from this form's code, e.g.
	 * "p.s2.form$action" for the action.
	 */
	private final Action action = new Action(process, this, null);
	private final Init init = new Init(process, this, null);
	
	public TransitionForm(Transition transition, String palioObjectCode) {
		super(transition, palioObjectCode);
	}

	@Override 
	protected String getDefaultPalioObjectCode() {
		// Prefix "p" and destination "s2" give "p.s2.form".
		return (transition.getProcess().getPrefix() + "." + transition.getDestination().getId() + "." + FORM_OBJECT_CODE_SUFFIX);
	}

	/**
	 * Runs action, then init, then the form; a missing action or init is ignored silently.
	 */
	public void execute(Object log_id) throws PalioException, HetmanException {		
		try {
			action.execute(log_id);
		} catch (NoSuchObjectException ex) {}		
		try {
			init.execute(log_id);
		} catch (NoSuchObjectException ex) {}
		try {
			super.execute(log_id);
		} catch (NoSuchObjectException e) {
			// A missing form only warns, unlike the process-level objects, which fail.
			getTransition().getProcess().getLogger().warn(PResources.get("Module.Hetman.Warn.NoFormObject", e.getObjectCode()));
		}
	}
}
