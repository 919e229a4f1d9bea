/*
 * Reads bean properties and gathers validation settings declared by annotations. An annotation
 * counts only if its own type carries the ValidationMethod meta-annotation. Each such annotation
 * becomes a ValidationMethodData that holds the implementation class and the annotation's
 * attributes. Results are keyed by field name, and class-level entries go under the empty-string
 * key.
 */
package evvotix.commons.validator;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import evvotix.commons.lang.AnnotationUtils;
import evvotix.commons.lang.ReflectionUtils;
import evvotix.commons.validator.annotation.CustomMethod;
import evvotix.commons.validator.annotation.CustomMethods;
import evvotix.commons.validator.method.CustomMethodMarker;

import org.apache.commons.beanutils.PropertyUtils;

public class BeanValidatorUtils {

	/**
	 * Any failure, such as a missing getter, is wrapped in ValidatorException.
	 */
	public static Object getProperty(Object bean, String propertyName) {
		try {
			return PropertyUtils.getProperty(bean, propertyName);
		} catch (Exception ex) {
			throw new ValidatorException("Target object class should be compatible with JavaBeans specification", ex);
		}
	}
	
	public static Map<String,List<ValidationMethodData>> getPropertiesValidationMethodsData(Class<?> beanClass) {
		Map<String,List<ValidationMethodData>> propertiesValidationMethodsData = new LinkedHashMap<String,List<ValidationMethodData>>();
		List<ValidationMethodData> validationMethodData = getValidationMethodData(beanClass.getAnnotations());
		if(validationMethodData != null)  {
			// The empty key marks rules that apply to the whole bean, not to one field.
			propertiesValidationMethodsData.put("", validationMethodData);
		}
		// Fields with no qualifying annotation get no map entry.
		for(Field field : ReflectionUtils.getAllFields(beanClass)) {
			validationMethodData = getValidationMethodData(field.getAnnotations());
			if(validationMethodData != null)  {
				propertiesValidationMethodsData.put(field.getName(), validationMethodData);
			}
		}
		return propertiesValidationMethodsData;
	}
	
	@SuppressWarnings("unchecked")
	private static List<ValidationMethodData> getValidationMethodData(Annotation[] annotations) {
		List<ValidationMethodData> propertyValidationMethodData = null;
		for(Annotation typeAnnotation : annotations) {
			evvotix.commons.validator.annotation.ValidationMethod validationMethodAnnotation = typeAnnotation.annotationType().getAnnotation(evvotix.commons.validator.annotation.ValidationMethod.class);
			if(validationMethodAnnotation != null) {
				if(propertyValidationMethodData == null) {
					propertyValidationMethodData = new LinkedList<ValidationMethodData>();
				}
				Map<String,Object> propertiesFromAnnotation = null;
				try {
					propertiesFromAnnotation = AnnotationUtils.getAnnotationAttributes(typeAnnotation);
				} catch (Exception ex) {
					throw new ValidatorException("Unable to retrive annotation attribute value", ex);
				}
				Class<? extends ValidationMethod> validationMethodImpl = validationMethodAnnotation.impl();
				// The marker class means the real implementation is named in the annotation's own
				// attributes.
				if(validationMethodImpl == CustomMethodMarker.class) {
					if(typeAnnotation instanceof CustomMethod) {
						// A single CustomMethod takes its "impl" attribute as the class; the entry
						// is then added below with all of its attributes.
						validationMethodImpl = (Class<? extends ValidationMethod>) propertiesFromAnnotation.get("impl");
					} else if(typeAnnotation instanceof CustomMethods) {
						// Each nested CustomMethod becomes its own entry, carrying its own
						// attributes rather than the container's.
						CustomMethod[] customMethodAnnotations = (CustomMethod[]) propertiesFromAnnotation.get("methods");
						for(CustomMethod customMethodAnnotation : customMethodAnnotations) {
							try {
								propertiesFromAnnotation = AnnotationUtils.getAnnotationAttributes(customMethodAnnotation);
							} catch (Exception ex) {
								throw new ValidatorException("Unable to retrive annotation attribute value", ex);
							}
							ValidationMethodData validationMethodData = new ValidationMethodData();
							validationMethodImpl = (Class<? extends ValidationMethod>) propertiesFromAnnotation.get("impl");
							validationMethodData.setValidationMethodClass(validationMethodImpl);
							validationMethodData.setMethodProperties(propertiesFromAnnotation);
							propertyValidationMethodData.add(validationMethodData);
						}
						// The entries are already added, so the shared add below is skipped.
						continue;
					} else {
						// Other annotations that use the marker are skipped, but the list already
						// exists, so an empty list can be returned.
						continue;
					}
				}
				ValidationMethodData validationMethodData = new ValidationMethodData();
				validationMethodData.setValidationMethodClass(validationMethodImpl);
				validationMethodData.setMethodProperties(propertiesFromAnnotation);
				propertyValidationMethodData.add(validationMethodData);
			}
		}
		return propertyValidationMethodData;
	}
}
