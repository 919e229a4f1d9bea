/*
 * Carries a validation method's class, its property map and its level together; getters return the
 * stored objects as they are, so a map passed in is shared, not copied.
 */
package evvotix.commons.validator;

import java.util.Map;

/**
 * Validation method read from an annotation: its class, its properties (the annotation's attributes) and level.
 */
public class ValidationMethodData {

	private Class<? extends ValidationMethod> validationMethodClass;
	private Map<String, Object> methodProperties;
	private Level level;

	public Class<? extends ValidationMethod> getValidationMethodClass() {
		return validationMethodClass;
	}

	public void setValidationMethodClass(Class<? extends ValidationMethod> validationMethodClass) {
		this.validationMethodClass = validationMethodClass;
	}

	public Map<String, Object> getMethodProperties() {
		return methodProperties;
	}

	public void setMethodProperties(Map<String, Object> methodProperties) {
		this.methodProperties = methodProperties;
	}

	/**
	 * Of the three fields, only level has no setter here.
	 */
	public Level getLevel() {
		return level;
	}

}
