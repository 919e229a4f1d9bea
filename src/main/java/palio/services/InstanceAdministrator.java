/*
 * Lets each administrator run one administration process at a time, and getAdministrator hands out
 * one shared administrator per instance. createProcess wraps a process in a thread, and
 * startProcess records that thread and its caller before starting it. When the process finishes,
 * the thread itself clears that record through stopProcess, then dispatches the result and logs
 * success or failure.
 */
package palio.services;

import java.sql.SQLException;
import java.util.HashMap;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.resources.PResources;

import torn.debug.BugReport;
import torn.omea.net.CallParts;
import torn.omea.net.ServerUtils;
import torn.omea.net.User;
import torn.omea.utils.TraceableThread;

public class InstanceAdministrator {
	
	/**
	 * Guarded by the class lock through the synchronized getAdministrator; entries are not removed
	 * here.
	 */
	private static final HashMap administrators = new HashMap();
	public static synchronized InstanceAdministrator getAdministrator(Instance instance) {
		InstanceAdministrator administrator = (InstanceAdministrator)administrators.get(instance);
		if(administrator == null) {
			administrator = new InstanceAdministrator(instance);
			administrators.put(instance, administrator);
		}
		return administrator;
	}
	
    	
	private Thread process = null;
	private User caller = null;
	private final Instance instance;
	
	public InstanceAdministrator(Instance instance) {
		this.instance = instance;
	}
	
	public synchronized void canStartProcess() throws PalioException {
		if (process != null) {
			throw new PalioException(PResources.get("administrator/already-started") + ": " + process.getName());
		}
	}
	
	public synchronized void startProcess(Thread process, User caller) throws PalioException {
		canStartProcess();
		this.process = process;
		this.caller = caller;
		process.start();
	}
	
	/**
	 * Only the running process thread may clear itself, which is why createProcess calls this from
	 * inside that thread.
	 */
	public synchronized void stopProcess() throws IllegalStateException {
		if (process == null) {
			throw new IllegalStateException("There is no active process");
		}
		if (process != Thread.currentThread()) {
			throw new IllegalStateException("You can stop only your process");
		}
		this.process = null;
		this.caller = null;
	}
	
	public User getCaller() {
		return caller;
	}
	public Instance getInstance() {
		return instance;
	}
	
	/**
	 * The returned thread is not started; pass it to startProcess.
	 */
	public Thread createProcess(final AdministrationProcess process) {
		return new TraceableThread(new Runnable() {				
			public void run() {
				ServerUtils.setUser(getCaller());
				Logger.getPalioLogger(instance).info(process.getProcessName() + " started");
				Object result = CallParts.CONFIRMATION;
				try {
					result = process.performProcess();
				} catch (Throwable ex) {
					result = PalioException.putException(ex).createTransportableException();
				} finally {
					// The caller is read before stopProcess clears it, so the result still reaches
					// the user who started the process.
					User caller = getCaller();
					stopProcess();
					process.dispatchResults(caller, result);
					if(result instanceof Throwable) {
						Logger.getPalioLogger(instance).error(process.getProcessName() + " failed", (Throwable)result);
						// Used for logging only, after dispatch: the deepest cause is found, and
						// for an SQLException its chained next exception is logged too.
						result = BugReport.getSourceCause((Throwable)result);
						if (result instanceof SQLException) {
							result = ((SQLException)result).getNextException();
							if(result != null) {
								Logger.getPalioLogger(instance).error(process.getProcessName() + " error retrieved from previous one by SQLException.getNextException()", (Throwable)result);
							}
						}						
					} else {
						Logger.getPalioLogger(instance).info(process.getProcessName() + " completed");						
					}
				}
			}
		}, "evvoTix - " + instance.getName() + " - " + process.getProcessName());
	}
}
