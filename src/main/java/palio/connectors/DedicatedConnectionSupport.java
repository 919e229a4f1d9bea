/*
 * Operations for a dedicated connection: start, stop, commit, roll back, and whether a transaction
 * is active.
 */
package palio.connectors;

import palio.PalioException;

public interface DedicatedConnectionSupport {

	public void dedicatedStart() throws PalioException;
	
	public void dedicatedStop() throws PalioException;
		
	public void dedicatedCommit() throws PalioException;
	
	public void dedicatedRollback() throws PalioException;

	public boolean isTransaction() throws PalioException;
	
}
