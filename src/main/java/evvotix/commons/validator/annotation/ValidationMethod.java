/*
 * Runtime meta-annotation placed on annotation types, naming in impl the validator
 * ValidationMethod class that implements each one.
 */
package evvotix.commons.validator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidationMethod {
	
	Class<? extends evvotix.commons.validator.ValidationMethod> impl();
	
}
