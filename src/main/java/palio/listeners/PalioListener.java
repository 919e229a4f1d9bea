package palio.listeners;

import java.util.Properties;

import palio.Instance;

/**
 * Super for all Palio listeners.
 */
public abstract class PalioListener {

	protected final String name;
	protected final Instance instance;
	protected final Properties properties;
	protected final ListenerLogConfiguration sharedLogConfiguration;

	/**
	 * Construct a listener of this name for this instance and configuration.
	 */
	public PalioListener(final String name, final Instance instance, final Properties properties) {
		this.name = name;
		this.instance = instance;
		this.properties = properties;
		this.sharedLogConfiguration = new ListenerLogConfiguration("Listener " + name + " | " , "listener." + name, "listener." + name + ".error");
	}

	/**
	 * Info summary of this listener.
	 */
	public String info() {
		return new StringBuffer(96).append(name).append(" (").append(getClass().getName()).append(')').toString();
	}

	/**
	 * Get name of this listener.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get instance for this listener.
	 */
	public Instance getInstance() {
		return instance;
	}

    /**
	 * Close this listener.
	 */
	public abstract void close();
	
	protected ListenerLogConfiguration getLogConfiguration() {
	    return sharedLogConfiguration;
	}
	
	protected final void log(String message) {
        palio.Logger.
        getLogger(instance, getLogConfiguration().getFileLog()).
        info(message);
	}
	
	protected final void logError(String message, Throwable ex) {
        palio.Logger.
        getLogger(instance, getLogConfiguration().getFileErrorLog()).
        error(message, ex);
        // also log to the shared error log so the error is never skipped
        palio.Logger.
        getLogger(instance, "evvotix.error").
        error(getLogConfiguration().getNameForLog() + message, ex);
	}
}
