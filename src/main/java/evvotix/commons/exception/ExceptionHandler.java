package evvotix.commons.exception;

/**
 * Service interface that allows processing of exception.
 *
 */
public interface ExceptionHandler {
    
    /**
     * The method handles incoming exception.
     * 
     * <p>Exception handling process may be dependent on type of exception, 
     * and/or context in which the exception was thrown. Exception handling
     * process may involve recovery attempts, logging messages, notification 
     * to administrator or whatever other action that may be defined.
     * 
     * @param exception exception that should be handled.
     * 
     */
    public void handleException(Throwable exception);
    
}
