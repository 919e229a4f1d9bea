package palio;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * Class <CODE>PalioException</CODE> is used as solely exception covering all
 * exceptional stuations in Palio, such as errors, cancellations, warnings.
 * This class is used together with static methods used for exception transport.
 * Using the static putException methods it is possible to
 * easily catch and transport any exception needed. There is support for errors
 * containing extension object - one may create an error saying that the input
 * is wrong, including the data used.
 */
public class PalioException extends Exception {

  static final long serialVersionUID = 6652050254724587414L;

  public final static int DEDICATED_RECONNECT = 1;
  public final static int BAD_PASSWORD = 2;

  /**
   * Generate a PalioException with no core.
   * @param ex Exception - an exception stack
   * @return PalioException agregating the previous
   * type if it is also here.
   */
  public static PalioException putException(Throwable ex) {
    if (ex instanceof PalioException)
      return (PalioException)ex;
    return new PalioException(null, ex);
  }

  public static PalioException putException(Throwable ex, String logger) {
    if (ex instanceof PalioException) {
      ((PalioException)ex).setLogger(logger);
      return (PalioException)ex;
    }
    return new PalioException(null, ex, logger);
  }

  /**
   * Generate a PalioException with a core and cause.
   * @param core String - a core of the message
   * @param ex Exception - an exception stack
   * @return PalioException agregating the previous
   * type if it is also here.
   */
  public static PalioException putException(String core, Throwable ex) {
    if (ex instanceof PalioException)
      return (PalioException)ex;
    return new PalioException(core,ex);
  }

  public static PalioException putException(String core, Throwable ex, String logger) {
    if (ex instanceof PalioException)
      return (PalioException)ex;
    return new PalioException(core, ex, logger);
  }

  public PalioException(){};

  /**
   * Create a new exception.
   * @param exception An exception to be stored here.
   */
  @Deprecated
  public PalioException(Throwable exception) {
    this((String)null, exception);
  }

  /**
   * Create a new exception.
   * @param exception An exception to be stored here.
   */
  public PalioException(Exception exception) {
    this((String)null, (Throwable)exception);
  }

  /**
   * Constructs new exception with specified core.
   * @param core exception core message
   */
  public PalioException(String core) {
    this.core = core;
  }

  /**
   * Constructs new exception with specified core and exception. Exception will
   * be stored as causing exception.
   * @param core exception core message
   * @param exception causing exception
   */
  public PalioException(String core, Throwable exception) {
    super(exception);
    this.core = core;
  }

  /**
   * Constructs new exception with specified core, exception and logger.
   * Exception will be stored as causing exception.
   * @param core exception core message
   * @param exception causing exception
   * @param logger logger name
   */
  public PalioException(String core, Throwable exception, String logger) {
    super(exception);
    this.core = core;
    this.logger = logger;
  }

  /**
   * Constructs new exception with specified core and extension object. Extension
   * object provides context for exception core.
   * @param core exception core message
   * @param extension exception extension object
   */
  public PalioException(String core, Object extension) {
    this.core = core;
    this.extension = extension;
  }

  /**
   * Constructs new exception with specified error code.
   * @param code error code
   */
  public PalioException(int code) {
    this.code = code;
  }

  /**
   * Constructs new exception with specified error code and core message.
   * @param code error code
   * @param core exception core message
   */
  public PalioException(int code, String core) {
    this.code = code;
    this.core = core;
  }

  /**
   * Constructs new exception with specified error code and exception. Exception
   * will be stored as causing exception.
   * @param code error code
   * @param exception causing exception
   */
  public PalioException(int code, Throwable exception) {
    super(exception);
    this.code = code;
    this.core = null;
    this.extension = null;
  }

  /**
   * Constructs new exception with specified code, core and exception. Exception will
   * be stored as causing exception.
   * @param code error code
   * @param core exception core message
   * @param exception causing exception
   */
  public PalioException(int code, String core, Throwable exception) {
    super(exception);
    this.code = code;
    this.core = core;
  }

  /**
   * Returns error code.
   * @return error code.
   */
  public final int getCode() {
    return code;
  }

  public void setCode(int code){
    this.code = code;
  }

  /**
   * Returns exception core string.
   * @return exception core string
   */
  public final String getCore() {
    return core;
  }
  /**
   * Returns exception extension object.
   * @return exception extension object
   */
  public final Object getExtension() {
    return extension;
  }
  /**
   * Returns exception inside exception.
   * @return exception inside exception
   */
  public final Throwable getException() {
    return getCause();
  }

  /**
   * Setting message.
   * @param core exception core string
   * @param extension exception extension object
   * @return PalioException (this)
   */
  public final PalioException setMessage(String core, Object extension) {
    this.core = core;
    this.extension = extension;
    return this;
  }
  /**
   * Setting message.
   * @param core exception core string
   * @return PalioException (this)
   */
  public final PalioException setMessage(String core) {
    this.core = core;
    this.extension = null;
    return this;
  }
  /**
   * Returns message.
   * @return exception message
   */
  public final String getMessage() {
    String extensionString = null, exceptionString = null;
    int stringCount = 20; // approximation
    if (core!=null)
      stringCount += core.length();
    if (extension!=null){
      extensionString = extension.toString();
      stringCount += extensionString.length();
    }
    Throwable cause = getCause();
    if (cause!=null){
      exceptionString = cause.toString();
      stringCount += exceptionString.length();
    }
    StringBuilder message = new StringBuilder(stringCount);
    if (core!=null)
      message.append(core);
    if (extension!=null)
      message.append(' ').append(extensionString);
    if (cause!=null){
      message.append(" | ");
      if (cause instanceof SQLException)
        message.append(((SQLException)cause).getErrorCode()).append(" : ");
      message.append(exceptionString);
    }
    return message.toString();
  }
  /**
   * Returns localized message.
   * @return exception localized message
   */
  public final String getLocalizedMessage() {
    return getMessage();
  }
  /**
   * Returns stacktrace of included exception, if any, or this exception
   * if it hadn't one.
   * @return stacktrace element array.
   */
  public final StackTraceElement[] getStackTrace() {
    return getCause()!=null ? getCause().getStackTrace()
                            : super.getStackTrace();
  }
  /**
   * Prints stacktrace of included exception.
   * @param s print stream.
   */
  public void printStackTrace(PrintStream s) {
    synchronized (s) {
      if (getCause()!=null) {
        s.println(getMessage());
        getCause().printStackTrace(s);
      } else
        super.printStackTrace(s);
    }
  }
  /**
   * Prints stacktrace of included exception.
   * @param s print writer.
   */
  public void printStackTrace( PrintWriter s ) {
    synchronized (s) {
      if (getCause()!=null) {
        s.println(getMessage());
        getCause().printStackTrace(s);
      } else
        super.printStackTrace(s);
    }
  }
  /**
   * Sets stack trace of this exception.
   * @param stackTrace stacktrace element array.
   */
  public void setStackTrace(StackTraceElement[] stackTrace) {
    super.setStackTrace(stackTrace);
  }
  /**
   * Generates message for the exception. The message returned is
   * defined as in {@link #getMessage}
   */
  public final String toString() {
    return getMessage();
  }

  /**
   * Returns logger used for this type of exception.
   * @return logger name
   */
  public final String getLogger() {
    return logger;
  }

  /**
   * Sets logger for exception.
   * @param logger logger name
   */
  public final void setLogger(String logger) {
    this.logger = logger;
  }

  /**
   * Creates transportable exception. Exception from parameter
   * is transformed to new exception, but exception chain and stack trace are
   * copied to new exception.
   * @param current PalioException to transform
   * @return transportable PalioException.
   */
  public static PalioException createTransportableException(PalioException current) {
    Throwable oldCause   = current.getCause();// klasyczny parametr w konstruktorze
    if (oldCause==null)
      return current;
    Throwable newCause = oldCause;
    if (oldCause instanceof PalioException)
      newCause = createTransportableException((PalioException)oldCause);
    else if (oldCause instanceof SQLException)
      newCause = createTransportableException((SQLException)oldCause);
    if (newCause==oldCause)
      return current;
    PalioException newException = new PalioException(newCause);
    newException.setStackTrace(current.getStackTrace());
    // parametry z PalioException
    newException.code = current.code;
    newException.core = current.core;
    newException.extension = current.extension;
    newException.logger = current.logger;
    return newException;
  }

  /**
   * Takes the last exception of the SQLException chain and, if its class is
   * not a java.* class, replaces it with a plain SQLException carrying the
   * same message, state, error code and stack trace.
   * @param current SQLException to transform
   * @return transportable SQLException.
   */
  private static SQLException createTransportableException(SQLException current) {
    while (current.getNextException()!=null)
      current = current.getNextException();
    if (current.getClass().getName().startsWith("java"))
      return current;
    SQLException replaced = new SQLException(current.getMessage(), current.getSQLState(), current.getErrorCode());
    replaced.setStackTrace(current.getStackTrace());
    return replaced;
  }

  /**
   * Creates transportable exception. Exception is
   * transformed to new exception, but exception chain and stack trace are
   * copied to new exception.
   * @return transportable PalioException.
   */
  public PalioException createTransportableException() {
    return createTransportableException(this);
  }

  private int code;
  private String core;
  private Object extension;
  private String logger;

}
