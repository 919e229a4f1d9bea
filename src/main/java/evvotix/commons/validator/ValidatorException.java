/*
 * Unchecked exception for validator failures, built from a message and optionally a cause.
 */
package evvotix.commons.validator;

public class ValidatorException extends RuntimeException {

	private static final long serialVersionUID = 3607126843205167371L;

	public ValidatorException(String message) {
		super(message);
	}

	public ValidatorException(String message, Throwable cause) {
		super(message, cause);
	}

}
