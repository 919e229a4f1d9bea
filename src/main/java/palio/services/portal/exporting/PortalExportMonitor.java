package palio.services.portal.exporting;

import torn.omea.framework.core.OmeaObjectId;

/**
 * Monitor for observing export process.
 */
public interface PortalExportMonitor {

	/**
	 * Test it a cancel is requested for this process.
	 * When called and method returns <code>true</code> the export process should end whit invoking
	 * {@link torn.omea.utils.BackgroundProcess.CanceledException}.
	 *
	 * @return <code>true</code> when process cancel is requested, <code>false</code> otherwise.
	 */
	boolean isCancelled();

	/**
	 * Called when process is going to export given object.
	 *
	 * @param object which will be exported.
	 */
	void willExport(OmeaObjectId object);

	/**
	 * Called when process is going to make ZIP archive from collected data.
	 */
	void willCompress();

}
