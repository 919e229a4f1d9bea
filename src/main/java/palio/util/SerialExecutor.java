/*
 * Runs submitted tasks one at a time in submission order on background threads. The first task
 * starts a thread. Later tasks are queued while one is active, and each finished task's wrapper
 * polls the deque and runs the next task itself. The active and tasks fields are guarded by the
 * tasks lock.
 */
package palio.util;

import java.util.ArrayDeque;

import palio.Instance;
import palio.Logger;

public class SerialExecutor {

	/**
	 * Each entry pairs the wrapped Runnable at index 0 with the label at index 1, which is used in
	 * thread names.
	 */
	final ArrayDeque<Object[]> tasks = new ArrayDeque<Object[]>();
	final String taskName;
	final String logString;

	/**
	 * Counts tasks chained on the current thread. Each chained task runs inside the previous
	 * wrapper's finally, so the stack deepens with every one until a fresh thread resets it.
	 */
	int counter = 0;

	Thread thread;
	Object[] active;

	Instance instance;

	public SerialExecutor(String logString, Instance instance) {
		this.logString = logString;
		taskName = "evvoTix - " + logString + " - ";
		this.instance = instance;
	}

	public int getSize() {
		return tasks.size();
	}

	public void execute(final Runnable r, String extString) {
		final Object[] task = new Object[2];
		task[0] = new Runnable() {
			@Override
			public void run() {
				try {
					try {
						r.run();
					} catch (Throwable e) {
						// Any Throwable is logged so the chain continues to the next task.
						Logger.error(instance, logString, e);
					}
				} finally {

					synchronized (tasks) {
						// If the queue is empty, active becomes null, so the next execute starts a
						// new thread.
						active = tasks.poll();
						if (active == null) {
							return;
						}
					}

					// run the next task on this thread; every 1000 tasks continue on a fresh thread
					if (counter++ < 1000) {
						thread.setName(taskName + active[1]);
						((Runnable) active[0]).run();
					} else {
						counter = 0;
						thread = new Thread((Runnable) active[0], taskName + active[1]);
						thread.start();
					}
				}
			}
		};
		task[1] = extString;

		synchronized (tasks) {
			// With a task already running, the new task waits in the queue; otherwise it becomes
			// active.
			if (active != null) {
				tasks.offer(task);
			} else {
				active = task;
			}
		}

		// Only the submitter that made its own task active starts a thread for it.
		if (active == task) {
			thread = new Thread((Runnable) active[0], taskName + active[1]);
			thread.start();
		}
	}

}
