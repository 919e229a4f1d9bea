/*
 * Runs a state's view Palio object, preceded by a companion Init object that takes this view as
 * its parent.
 */
package palio.modules.hetman.objects;

import palio.PalioException;
import palio.modules.hetman.State;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;

public class StateView extends StateObject {
	private static final String VIEW_OBJECT_CODE_SUFFIX = "view";

	/**
	 * Built with no code, so its code is derived from this view's code.
	 */
	private final Init init = new Init(process, this, null);

	public StateView(State state, String palioObjectCode) {
		super(state, palioObjectCode);
	}
	
	@Override
	protected String getDefaultPalioObjectCode() {
		// For prefix "p" and state id "s1" this gives "p.s1.view".
		return getProcess().getPrefix() + "." + state.getId() + "." + VIEW_OBJECT_CODE_SUFFIX;
	}

	/**
	 * Init runs first, then the view; either one being missing is silently skipped.
	 */
	public void execute(Object log_id) throws PalioException, HetmanException {
		try {
			init.execute(log_id);
		} catch (NoSuchObjectException ex) {
		}
		try {
			super.execute(log_id);
		} catch (NoSuchObjectException ex) {
		}
	}

}
