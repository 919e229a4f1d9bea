/*
 * Runtime field annotation whose meta-annotation names AlphanumericSpaceMethod as its
 * implementation; level defaults to WARNING, the fault message to empty and trim to false.
 */
package evvotix.commons.validator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import evvotix.commons.validator.Level;
import evvotix.commons.validator.method.AlphanumericSpaceMethod;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@ValidationMethod(impl=AlphanumericSpaceMethod.class)
public @interface AlphanumericSpace {
	
	Level level() default Level.WARNING;
	String faultMessage() default "";
	boolean trim() default false;

}
