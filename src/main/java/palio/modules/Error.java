/*
 * Exposes the current instance's last recorded exception to scripts, so they can write or log it,
 * clear it, read its message, SQL error code or class name, or rethrow it. The exception is held
 * by the current Instance rather than by this module, so clear() changes what every later call on
 * that instance sees. Most readers first unwrap an InvocationTargetException so they report the
 * exception thrown by the reflectively called code. getLastError and throwLastError work on the
 * stored exception as is.
 */
package palio.modules;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Properties;

import palio.Instance;
import palio.Logger;
import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

public final class Error extends Module {
	private final static String VERSION = "1.0.4";

	static {
		// Registration runs once, when the class is initialised.
		ModuleManager.registerModule("error", Error.class, 2);
	}
	
	public Error(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	public String getVersion() {
		return VERSION;
	}

	public static void clear() {
		Instance.getCurrent().setLastException(null);
	}

	public static void stackTrace() {
		Throwable ex = Instance.getCurrent().getLastException();
		if (ex != null) {
			// Without unwrapping, the written message would come from the reflection wrapper
			// rather than from the failing call.
			if (ex instanceof InvocationTargetException)
				ex = ((InvocationTargetException) ex).getTargetException();

			// Passing the exception itself lets the written error carry its stack trace, not just
			// its message.
			Instance.getCurrent().writeError(Messages.getLabel("Error.LastError"),
					ex.getMessage(), null, null, ex, "evvotix.error", true);
		} else
			Instance.getCurrent().writeError(Messages.getLabel("Error.NoLastError"), null);
	}

	public static void logStackTrace() {
		Throwable ex = Instance.getCurrent().getLastException();
		if (ex != null) {
			if (ex instanceof InvocationTargetException)
				ex = ((InvocationTargetException) ex).getTargetException();

			Logger.error(Messages.getLabel("Error.LastError")
					+ ex.getMessage(), ex);
		} else
			Logger.error(Messages.getLabel("Error.NoLastError"));
	}

	public static void logStackTrace(String logName) {
		Throwable ex = Instance.getCurrent().getLastException();
		if (ex != null) {
			if (ex instanceof InvocationTargetException)
				ex = ((InvocationTargetException) ex).getTargetException();

			Logger.getLogger(logName).error(Messages.getLabel("Error.LastError")
					+ ex.getMessage(), ex);
		} else
			Logger.getLogger(logName).error(Messages.getLabel("Error.NoLastError"));
	}

	public static String getMessage() {
		Throwable ex = Instance.getCurrent().getLastException();
		if (ex != null) {
			if (ex instanceof InvocationTargetException)
				ex = ((InvocationTargetException) ex).getTargetException();

			return ex.getMessage();
		}

		return null;
	}

	public static Long getCode() {
		Throwable ex = Instance.getCurrent().getLastException();
		if (ex != null) {
			if (ex instanceof InvocationTargetException)
				ex = ((InvocationTargetException) ex).getTargetException();
			// Up to three layers are peeled in a fixed order. An InvocationTargetException around
			// a PalioException around an InvocationTargetException around an SQLException yields
			// that SQL error code. Any other innermost type yields null.
			if (ex instanceof PalioException)
				ex = ((PalioException) ex).getException();
			if (ex instanceof InvocationTargetException)
				ex = ((InvocationTargetException) ex).getTargetException();
			if (ex instanceof SQLException)
				return new Long(((SQLException) ex).getErrorCode());
		}

		return null;
	}

	public static String getFullType() {
		Throwable exception = Instance.getCurrent().getLastException();
		if (exception == null)
			return null;
		if (exception instanceof InvocationTargetException)
			exception = ((InvocationTargetException) exception).getTargetException();
		// A PalioException with no wrapped exception reports its own class name.
		if (exception instanceof PalioException) {
			Throwable wrappedException = ((PalioException) exception).getException();
			if (wrappedException != null)
				exception = wrappedException;
		}
		return exception.getClass().getName();
	}

	public static String getType() {
		String type = getFullType();
		if (type == null)
			return null;
		// For "java.sql.SQLException" this returns "SQLException". A name with no dot is returned
		// whole.
		int pos = type.lastIndexOf('.');
		return pos > 0 ? type.substring(pos + 1) : type;
	}

	public static void throwError(String message) throws PalioException {
		throw new PalioException(message);
	}

	public static void throwError() throws PalioException {
		throw new PalioException();
	}

	/**
	 * Rzuca ponownie ostatni błąd (wyjątek), jeżeli taki wystąpił.
	 */
	public static void throwLastError() throws Throwable {
		// Nothing happens when no exception is recorded.
		Throwable ex = Instance.getCurrent().getLastException();
		if (ex != null)
			throw ex;
	}

	/**
	 * Zwraca ostatni błąd (wyjątek), który wystąpił.
	 * 
	 * @return instancja wyjątku, który wystąpił
	 */
	public static Throwable getLastError() {
		return Instance.getCurrent().getLastException();
	}

	public static String stackTraceToString(Throwable ex) {
		StringWriter buffer = new StringWriter();
		// The whole trace, including any causes, is captured as one string instead of going to an
		// output stream.
		ex.printStackTrace(new PrintWriter(buffer));
		return buffer.toString();
	}
}
