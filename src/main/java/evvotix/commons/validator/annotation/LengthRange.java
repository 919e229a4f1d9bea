/*
 * Field annotation bound to LengthRangeMethod; min and max have no defaults and must be given,
 * while level defaults to FATAL, message to empty, trim to false.
 */
package evvotix.commons.validator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import evvotix.commons.validator.Level;
import evvotix.commons.validator.method.LengthRangeMethod;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@ValidationMethod(impl = LengthRangeMethod.class)
public @interface LengthRange {

	Level level() default Level.FATAL;
	String faultMessage() default "";
	boolean trim() default false;

	long min();

	long max();

}
