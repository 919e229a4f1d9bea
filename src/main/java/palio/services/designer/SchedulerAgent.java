/*
 * Answers remote calls that inspect or interrupt a scheduler task's runner thread. The request is
 * an array whose element 0 names the operation and whose element 1 is the task id. GET_STATE
 * replies with null when the task has no runner, and otherwise with the thread's state and stack
 * trace. STOP interrupts the runner, if there is one, and confirms. Failures are sent back through
 * the call rather than thrown to the framework.
 */
package palio.services.designer;

import palio.Instance;
import palio.PalioException;
import palio.modules.Scheduler;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

public class SchedulerAgent implements ServiceAgent {

	private final Instance instance;

	public SchedulerAgent(Instance instance) {

		this.instance = instance;
	}

	public void removeNotificationListener(User user) { }

	public void addNotificationListener(User user) { }

	public void handleCall(Object request, Call call) throws OmeaException {

		String operationType = (String)((Object[]) request)[0];

		if (operationType.equals("GET_STATE")) {

			Long taskId = (Long)((Object[]) request)[1];

			try {

				Scheduler.PalioTask task = ((Scheduler)instance.getModule("scheduler"))._getTask(taskId);

				if (task == null) {

					throw new PalioException("No such task (id = " + taskId + ')');
				}

				Thread thread = task.getRunner();

				if (thread == null) {

					call.say(null);
				}
				else {

					call.say(new Object[] {

						thread.getState(),
						thread.getStackTrace()
					});
				}
			}
			catch (Throwable e) {

				// Any Throwable is sent back as the reply, including the missing-task exception
				// above.
				call.say(e);
			}
		}
		else if (operationType.equals("STOP")) {

			Long taskId = (Long)((Object[]) request)[1];

			try {

				Scheduler.PalioTask task = ((Scheduler)instance.getModule("scheduler"))._getTask(taskId);

				if (task == null) {

					throw new PalioException("No such task (id = " + taskId + ')');
				}

				Thread thread = task.getRunner();

				if (thread != null) {

					// Interrupting only asks the thread to stop; the task keeps running until its
					// own code reacts. The confirmation is sent even when the task has no runner.
					thread.interrupt();
				}

				call.say(CallParts.CONFIRMATION);
			}
			catch (PalioException e) {

				call.say(e);
			}
		}
		else {

			call.say(new PalioException("Unknown operation type: " + operationType));
		}
	}
}
