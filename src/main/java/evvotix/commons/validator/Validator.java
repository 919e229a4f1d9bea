/*
 * Rules are added with chaining, then validate returns one ValidationResult.
 */
package evvotix.commons.validator;

public interface Validator {

	public Validator addRule(ValidationRule rule);
	
	public ValidationResult validate();
	
}
