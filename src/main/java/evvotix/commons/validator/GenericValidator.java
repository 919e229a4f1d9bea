/*
 * Holds validation rules in the order they were added and runs them all on validate(), merging
 * every fault into one result. The addRule overloads build a ValidationRule from a name and target
 * in several ways, and each returns this so calls can be chained.
 */
package evvotix.commons.validator;

import groovy.lang.Closure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class GenericValidator implements Validator {
	
	private List<ValidationRule> rules = new ArrayList<ValidationRule>();
	
	@Override
	public GenericValidator addRule(ValidationRule rule) {
		rules.add(rule);
		return this;
	}

	public GenericValidator addRule(String targetName, Object target, String validationMethodName, Map<String,Object> validationMethodProperties, Level level) {
		ValidationRule rule = new ValidationRule(targetName, target);
		rule.addMethod(validationMethodName, validationMethodProperties, level);
		return addRule(rule);
	}
	
	public GenericValidator addRule(String targetName, Object target, String validationMethodName, Map<String,Object> validationMethodProperties) {
		return addRule(targetName, target, validationMethodName, validationMethodProperties, null);
	}

	public GenericValidator addRule(String targetName, Object target, ValidationMethod validationMethod) {
		ValidationRule rule = new ValidationRule(targetName, target);
		rule.addMethod(validationMethod);
		return addRule(rule);
	}
	
	/**
	 * The closure receives the new rule as its argument, so it can add methods to it before the
	 * rule is stored.
	 */
	public GenericValidator addRule(String targetName, Object target, Closure ruleCreationCode) {
		ValidationRule rule = new ValidationRule(targetName, target);
		ruleCreationCode.call(rule);
		return addRule(rule);	
	}
	
	@Override
	public ValidationResult validate() {
		ValidationResult result = new ValidationResult();	
		for(ValidationRule rule : rules) {
			// Rules are not short-circuited: a fault in one rule does not stop later rules from
			// being checked.
			result.addFaults(rule.check());
		}
		return result;
	}
}
