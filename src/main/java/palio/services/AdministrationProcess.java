/*
 * Contract for a named task whose result is delivered to a calling user.
 */
package palio.services;

import torn.omea.net.User;

public interface AdministrationProcess {
	public String getProcessName();
	public Object performProcess() throws Throwable;
	public void dispatchResults(User caller, Object result);
}
