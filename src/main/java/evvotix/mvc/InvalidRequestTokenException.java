/*
 * Unchecked request-token failure, catchable wherever request handler exceptions are caught.
 */
package evvotix.mvc;

public class InvalidRequestTokenException extends RequestHandlerException {

	private static final long serialVersionUID = -2796589599839372332L;

}
