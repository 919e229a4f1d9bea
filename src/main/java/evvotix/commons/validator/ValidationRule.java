/*
 * Binds one target object and optional name to an ordered list of validation methods, then runs
 * them in check. Methods are added directly or built by ValidationMethodFactory from a class or a
 * name, with optional properties and level.
 */
package evvotix.commons.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ValidationRule {
	
	private String targetName;
	private Object target;
	/**
	 * Package-visible and run in insertion order, so a FATAL failure in an earlier method keeps
	 * later ones from running.
	 */
	List<ValidationMethod> methods = new ArrayList<ValidationMethod>();

	public ValidationRule(String targetName, Object target) {
		this.targetName = targetName;
		this.target = target;
	}

	public ValidationRule(Object target) {
		this(null, target);
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public Object getTarget() {
		return target;
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	public void addMethod(ValidationMethod method) {
		methods.add(method);
	}

	public void addMethod(Class<? extends ValidationMethod> validationMethodClass,
			Map<String, Object> methodProperties, Level level) {
		addMethod(ValidationMethodFactory.getValidationMethod(validationMethodClass,
				methodProperties, level));
	}

	public void addMethod(String methodName, Map<String, Object> methodProperties, Level level) {
		addMethod(ValidationMethodFactory.getValidatoinMethod(methodName, methodProperties, level));
	}

	public void addMethod(String methodName, Map<String, Object> methodProperties) {
		addMethod(methodName, methodProperties, null);
	}

	public void addMethod(String methodName, Level level) {
		addMethod(methodName, null, level);
	}

	public void addMethod(String methodName) {
		addMethod(methodName, null, null);
	}

	/**
	 * Each failing method adds a fault carrying the rule's name, target, message, parameters and
	 * level, and a FATAL failure ends the loop. With no failures, an immutable empty list is
	 * returned instead of null.
	 */
	public List<ValidationFault> check() {
		List<ValidationFault> faults = null;
		for (ValidationMethod m : methods) {
			Boolean result = m.invoke(target);
			if (result == true)
				continue;
			if (faults == null)
				faults = new ArrayList<ValidationFault>();
			faults.add(new ValidationFault(targetName, target,
					m.getFaultMessage(), m.getFaultMessageParams(), m.getLevel()));
			if(m.getLevel() == Level.FATAL)
				break;
		}
		if(faults == null) 
			return Collections.emptyList();
		else
			return faults;
	}

}
