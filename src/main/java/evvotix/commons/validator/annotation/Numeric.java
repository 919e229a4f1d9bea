/*
 * Field annotation bound to NumericMethod through its meta-annotation, kept at runtime; level
 * defaults to WARNING, the fault message to empty and trim to false.
 */
package evvotix.commons.validator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import evvotix.commons.validator.Level;
import evvotix.commons.validator.method.NumericMethod;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@ValidationMethod(impl=NumericMethod.class)
public @interface Numeric {
	
	Level level() default Level.WARNING;
	String faultMessage() default "";
	boolean trim() default false;

}
