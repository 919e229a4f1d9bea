/*
 * Callback that receives instance events, and whose handler may throw PalioException.
 */
package palio;

public interface InstanceListener {
	
	void handleInstanceEvent (InstanceEvent event) throws PalioException;
	
}
