/*
 * Validates the properties of one bean object on top of GenericValidator. Each addRule overload
 * reads the named property values from the bean through BeanValidatorUtils.getProperty at the
 * moment the rule is added. It then hands those values, with the rule's name, to the inherited
 * registration. The constructor first installs rules derived from the validation metadata of the
 * bean's class.
 */
package evvotix.commons.validator;

import groovy.lang.Closure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;

public class BeanValidator extends GenericValidator {

	private final Object bean;
	
	public BeanValidator(Object bean) {
		this.bean = bean;
		// Runs during construction and calls bean.getClass(), so a null bean fails here with a
		// NullPointerException.
		addAnnotationsRules();
	}
	
	public Object getBean() {
		return bean;
	}
	
	/**
	 * The level may be null, as the shorter overloads pass it.
	 */
	public BeanValidator addRule(String propertyName, String validationMethodName, Map<String,Object> validationMethodProperties, Level level) {
		return (BeanValidator) super.addRule(propertyName, BeanValidatorUtils.getProperty(bean, propertyName), validationMethodName, validationMethodProperties, level);
	}
	
	public BeanValidator addRule(String propertyName, String validationMethodName, Map<String,Object> validationMethodProperties) {
		return addRule(propertyName, validationMethodName, validationMethodProperties, null);
	}
	
	public BeanValidator addRule(String propertyName, String validationMethodName, Level level) {
		return addRule(propertyName, validationMethodName, null, level);
	}

	public BeanValidator addRule(String propertyName, String validationMethodName) {
		return addRule(propertyName, validationMethodName, (Map<String,Object>)null, (Level)null);
	}
	
	/**
	 * Values are gathered in list order, and the rule is named by the joined names. For example,
	 * ["start", "end"] gives the name "start,end" with the two property values in a list.
	 */
	public BeanValidator addRule(List<String> propertyNames, String validationMethodName, Map<String,Object> validationMethodProperties, Level level) {
		List<Object> propertyValues = new ArrayList<Object>(propertyNames.size());
		for(String propertyName : propertyNames) {
			propertyValues.add(BeanValidatorUtils.getProperty(bean, propertyName));
		}
		return (BeanValidator) addRule(StringUtils.join(propertyNames, ","), propertyValues, validationMethodName, validationMethodProperties, level);
	}
	
	public BeanValidator addRule(List<String> propertyNames, String validationMethodName, Map<String,Object> validationMethodProperties) {
		return addRule(propertyNames, validationMethodName, validationMethodProperties, null);
	}
	
	public BeanValidator addRule(String propertyName, ValidationMethod validationMethod) {
		return (BeanValidator) super.addRule(propertyName, BeanValidatorUtils.getProperty(bean, propertyName), validationMethod);
	}
	
	public BeanValidator addRule(String propertyName, Closure ruleCreationCode) {
		return (BeanValidator) super.addRule(propertyName, BeanValidatorUtils.getProperty(bean, propertyName), ruleCreationCode);
	}
	
	private BeanValidator addAnnotationsRules() {
		ValidationMethodsRegister validationMethodsRegister = ValidationMethodsRegister.getInstance();
		Map<String,List<ValidationMethodData>> propertyMethods = null;
		// Metadata comes from the shared register when one exists; otherwise it is computed from
		// the class directly.
		if(validationMethodsRegister != null) {
			propertyMethods = validationMethodsRegister.getBeanPropertiesValidationMethodsData(bean.getClass());
		} else {
			propertyMethods = BeanValidatorUtils.getPropertiesValidationMethodsData(bean.getClass());
		}
		for(Entry<String,List<ValidationMethodData>> entry : propertyMethods.entrySet()) {
			// An empty key marks rules on the bean as a whole, so the bean itself becomes the
			// target.
			Object target = "".equals(entry.getKey()) ? bean : BeanValidatorUtils.getProperty(bean, entry.getKey()); 
			ValidationRule rule = new ValidationRule(entry.getKey(), target);
			// Each property gets one rule holding one method per metadata entry, in the listed
			// order.
			for(ValidationMethodData validationMethodData : entry.getValue()) {
				rule.addMethod(ValidationMethodFactory.getValidationMethod(validationMethodData));
			}
			addRule(rule);
		}
		return this;
	}
}
