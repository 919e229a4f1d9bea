/*
 * Runs the process's view Palio object with a log id, a view name and an xsl value. Its default
 * code is the process prefix plus ".view", e.g. prefix "p" gives "p.view".
 */
package palio.modules.hetman.objects;

import palio.PalioException;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;
import palio.resources.PResources;

public class ProcessView extends HetmanObject {
	private static final String VIEW_OBJECT_CODE_SUFFIX = "view";

	public ProcessView(palio.modules.hetman.Process process, String palioObjectCode) {
		super(process, palioObjectCode);
	}

	@Override
	protected String getDefaultPalioObjectCode() {
		return getProcess().getPrefix() + "." + VIEW_OBJECT_CODE_SUFFIX;
	}
	
	public void execute(Object log_id, String view, String xsl) throws PalioException, HetmanException {
		try {
			super.execute(log_id, view, xsl);
		} catch(NoSuchObjectException ex) {			
			// A missing view object is logged as fatal and then rethrown as a HetmanException that
			// wraps the original exception.
			getProcess().getLogger().fatal(PResources.get("Module.Hetman.Error.NoViewObject", ex.getObjectCode()));
			throw new HetmanException(PResources.get("Module.Hetman.Error.NoViewObject", ex.getObjectCode()), ex);
		}		
	}
}
