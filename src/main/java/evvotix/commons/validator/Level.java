/*
 * Severity of a validation fault, ordered WARNING, ERROR, FATAL.
 */
package evvotix.commons.validator;

public enum Level {

	WARNING, ERROR, FATAL;
}
