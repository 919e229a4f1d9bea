package palio.services.portal.exporting;

import java.util.Set;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

/**
 * Delegate for performing differential objects export from Portal pools.
 * It is empowered to decide what object should be exported.
 */
public interface PortalExportDelegate {
	
	/**
	 * Returns ids of objects created or updated in given pool.
	 *
	 * @param pool from which the objectShell ids will be returned..
	 */
	public Set<OmeaObjectId> getCreatedOrUpdatedObjects(final OmeaPool pool);

	/**
	 * Returns ids of objects deleted from given pool.
	 *
	 * @param pool from which the objectShell ids will be returned.
	 */
	public Set<OmeaObjectId> getDeletedObjects(final OmeaPool pool);


	/**
	 * Returns ids of objects to be executed on installation.
	 */
	public Set<OmeaObjectId> getObjectsToExecute();
}
