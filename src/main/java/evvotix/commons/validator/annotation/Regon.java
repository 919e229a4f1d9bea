/*
 * Field annotation bound to RegonMethod through its meta-annotation, kept at runtime; level
 * defaults to ERROR, the fault message to empty and trim false.
 */
package evvotix.commons.validator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import evvotix.commons.validator.Level;
import evvotix.commons.validator.method.RegonMethod;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@ValidationMethod(impl=RegonMethod.class)
public @interface Regon {
	
	Level level() default Level.ERROR;
	String faultMessage() default "";
	boolean trim() default false;

}
