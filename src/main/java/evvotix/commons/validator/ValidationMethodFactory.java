/*
 * Builds ValidationMethod instances from a class, a registered name or a ValidationMethodData.
 * Each instance is created new through its no-argument constructor, then given the level and
 * properties.
 */
package evvotix.commons.validator;

import java.util.Map;

@SuppressWarnings("unchecked")
public class ValidationMethodFactory {

	public static ValidationMethod getValidationMethod(Class<? extends ValidationMethod> validationMethodClass, Map<String, Object> methodProperties, Level level) {
		ValidationMethod method = null;
		try {
			method = validationMethodClass.newInstance();
		} catch (Exception ex) {
			throw new ValidatorException("Method class must have public default constructor", ex);
		}
		// A null level keeps the method's own default, FATAL unless the subclass changes it.
		if(level != null) {
			method.setLevel(level);
		}
		// Null or empty properties skip populating, so the defaults stay in place.
		if(methodProperties != null && !methodProperties.isEmpty()) {
			method.setProperties(methodProperties);
		}
		return method;
	}
	
	public static ValidationMethod getValidatoinMethod(String methodName, Map<String,Object> methodProperties, Level level) {
		// An unknown name gives ValidatorException, not a null method.
		Class<? extends ValidationMethod> validationMethodClass = ValidationMethodsRegister.get(methodName);
		if(validationMethodClass == null) {
			throw new ValidatorException("Method " + methodName + " hasn't been registered'");
		}
		return getValidationMethod(validationMethodClass, methodProperties, level);
	}
	
	public static ValidationMethod getValidationMethod(ValidationMethodData validationMethodData) {
		return getValidationMethod(
				validationMethodData.getValidationMethodClass(),
				validationMethodData.getMethodProperties(),
				validationMethodData.getLevel()
		);
	}
}
