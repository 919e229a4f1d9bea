/*
 * Unchecked base for request handler failures, so callers need no throws clauses.
 */
package evvotix.mvc;

public class RequestHandlerException extends RuntimeException {

	private static final long serialVersionUID = 5199129200695768602L;

}
