/*
 * Runs one daemon thread per group that periodically calls registered no-argument methods. The
 * thread starts in the constructor, waits initSleep once, then every groupInterval walks the
 * invoker list under its lock and lets each Invoker decide whether its own interval has elapsed.
 * Errors from calls are logged and the loop continues.
 */
package palio;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupThread extends Thread {

	/**
	 * Fields are assigned before start(), so run() sees the sleep values.
	 */
	public GroupThread(String groupName, long initSleep, long groupInterval) {
		super("evvoTix - Group Thread - " + groupName);
		setDaemon(true);
		this.groupName = groupName;
		this.groupInterval = groupInterval;
		this.initSleep = initSleep;
		start();
	}

	@SuppressWarnings("unchecked")
	public void registerMethod(Object target, String methodName, Instance instance, long interval) {
		Method method = null;
		try {
			// A Class target means a public static method of that class is looked up; otherwise a
			// public method of the object's class.
			method = (target instanceof Class ? (Class) target : target.getClass()).getMethod(methodName, (Class[]) null);
		} catch (NoSuchMethodException e) {
			Logger.fatal(instance, "Group Thread - " + groupName + " - brak metody " + methodName + " w klasie " + target.getClass(), e);
			return;
		}
		synchronized(invokerList) {
			this.invokerList.add(new Invoker(target, method, instance, interval));
		}
	}

	public void registerMethod(Object target, String methodName, Instance instance) {
		registerMethod(target, methodName, instance, 0);
	}

	/**
	 * Matches targets by identity and removes every invoker registered for that object.
	 */
	public void unregisterMethod(Object target) {
		synchronized(invokerList) {
			for (Iterator<Invoker> iterator = invokerList.iterator(); iterator.hasNext(); )
				if (target == iterator.next().target)
					iterator.remove();
		}
	}

	public void run() {
		try {
			sleep(this.initSleep);
		} catch (InterruptedException ex) {/*Ignore*/}
		while (true) {
			try {
				sleep(this.groupInterval);
			} catch (InterruptedException ex) {/*Ignore*/}
			// Calls happen while holding the list lock, so registration and removal wait until the
			// pass ends.
			synchronized(invokerList) {
				for (Invoker invoker : invokerList) {
					try {
						invoker.invoke(System.currentTimeMillis());
					} catch (Throwable e) {
						Logger.fatal("Group Thread - " + this.groupName + " executing " + invoker.getMethod(), e);
					}
				}
			}
		}
	}

	private final List<Invoker> invokerList = new ArrayList<Invoker>();

	private long groupInterval;

	private long initSleep;

	private String groupName;

	class Invoker {

		Invoker(Object target, Method method, Instance instance, long interval) {
			this.target = target;
			this.method = method;
			this.instance = instance;
			this.interval = interval;
			this.lastActivated = System.currentTimeMillis();
		}

		String getMethod() {
			return method.getName();
		}

		void invoke(long timeNow) {
			// An interval of 0 falls back to groupInterval. With groupInterval 60000 and
			// registration at time T, the first call comes on the first pass later than T+60000.
			if (lastActivated + (interval > 0 ? interval : groupInterval) < timeNow) {
				try {
					// Set before calling, so a failing method still waits a full interval before
					// being retried.
					lastActivated = timeNow;
					method.invoke(target, (Object[]) null);
				} catch (Throwable ex) {
					Logger.error(instance, "Group Thread - " + groupName + " - executing " + method.toString(), ex);
				}
			}
		}

		final Object target;

		private final Method method;

		private final Instance instance;

		private long interval; // w mili

		private long lastActivated; // kiedy ostatnio odpalony - moment czasowy w milisekundach

	}

}
