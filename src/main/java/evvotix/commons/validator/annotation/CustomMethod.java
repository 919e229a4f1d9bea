/*
 * Lets a field or type name its own ValidationMethod class in impl, while its meta-annotation
 * points to CustomMethodMarker; level defaults to FATAL, message to empty.
 */
package evvotix.commons.validator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import evvotix.commons.validator.Level;
import evvotix.commons.validator.method.CustomMethodMarker;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
@ValidationMethod(impl = CustomMethodMarker.class)
public @interface CustomMethod {

	Level level() default Level.FATAL;
	String faultMessage() default "";

	Class<? extends evvotix.commons.validator.ValidationMethod> impl();
	
}
