/*
 * Runs the process's error Palio object with a log id and the Throwable being reported. Its
 * default code is the process prefix plus ".error", e.g. prefix "p" gives "p.error".
 */
package palio.modules.hetman.objects;

import palio.PalioException;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;
import palio.resources.PResources;

public class ProcessError extends HetmanObject {
	private static final String ERROR_OBJECT_CODE_SUFFIX = "error";

	public ProcessError(palio.modules.hetman.Process process, String palioObjectCode) {
		super(process, palioObjectCode);
	}

	@Override
	protected String getDefaultPalioObjectCode() {
		return getProcess().getPrefix() + "." + ERROR_OBJECT_CODE_SUFFIX;
	}
	
	public void execute(Object log_id, Throwable t) throws PalioException, HetmanException {
		try {
			super.execute(log_id, t);
		} catch(NoSuchObjectException ex) {			
			// A missing error object is logged as fatal and then rethrown as a HetmanException
			// that wraps the original exception.
			getProcess().getLogger().fatal(PResources.get("Module.Hetman.Error.NoErrorObject", ex.getObjectCode()));
			throw new HetmanException(PResources.get("Module.Hetman.Error.NoErrorObject", ex.getObjectCode()), ex);
		}		
	}
}
