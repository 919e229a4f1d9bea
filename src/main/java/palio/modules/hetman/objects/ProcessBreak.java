/*
 * Runs the process's break Palio object with a log id and a break type. Its default code is the
 * process prefix plus ".break", e.g. prefix "p" gives "p.break".
 */
package palio.modules.hetman.objects;

import palio.PalioException;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;
import palio.resources.PResources;

public class ProcessBreak extends HetmanObject {
	private static final String BREAK_OBJECT_CODE_SUFFIX = "break";

	public ProcessBreak(palio.modules.hetman.Process process, String palioObjectCode) {
		super(process, palioObjectCode);
	}

	@Override
	protected String getDefaultPalioObjectCode() {
		return getProcess().getPrefix() + "." + BREAK_OBJECT_CODE_SUFFIX;
	}
	
	public void execute(Object log_id, String type) throws PalioException, HetmanException {
		try {
			super.execute(log_id, type);
		} catch(NoSuchObjectException ex) {
			// A missing break object is logged as fatal and then rethrown as a HetmanException
			// that wraps the original exception.
			getProcess().getLogger().fatal(PResources.get("Module.Hetman.Error.NoBreakObject", ex.getObjectCode()));
			throw new HetmanException(PResources.get("Module.Hetman.Error.NoBreakObject", ex.getObjectCode()), ex);
		}		
	}
}
