/*
 * Renders a form shared by a group of transitions, running companion Action and Init objects
 * before the form itself, and exposes the group's transitions.
 */
package palio.modules.hetman.objects;

import java.util.LinkedList;

import palio.PalioException;
import palio.modules.hetman.Transition;
import palio.modules.hetman.TransitionsGroup;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;
import palio.resources.PResources;

public class TransitionsGroupForm extends HetmanObject {
	private final TransitionsGroup group;
	
	private final Action action;
	private final Init init;
	
	public TransitionsGroupForm(palio.modules.hetman.Process process, TransitionsGroup group, String palioObjectCode) {
		super(process, palioObjectCode);
		this.group = group;
		// Both companions get this form as parent, so their codes are derived from this form's
		// code.
		init = new Init(process, this, null);
		action = new Action(process, this, null);
	}

	@Override
	protected String getDefaultPalioObjectCode() {
		// With no default, the code passed to the constructor is the only source of this form's
		// name.
		return null;
	}

	/**
	 * Same order as a single transition's form: action, then init, then the form; missing
	 * companions are ignored and a missing form only warns.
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
			process.getLogger().warn(PResources.get("Module.Hetman.Warn.NoFormObject", e.getObjectCode()));
		}
	}

	public LinkedList<Transition> getTransitions() {
		// Returns the list the group hands out, not a copy made here.
		return group.getTransitions();
	}
}
