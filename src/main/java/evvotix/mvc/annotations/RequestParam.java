/*
 * Runtime-retained parameter annotation giving a request parameter's name, plus an optional value,
 * a format and a required flag that defaults to true.
 */
package evvotix.mvc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RequestParam {
	
	public String name();
	
	public String value() default "";
	
	public boolean required() default true;

	public String format() default "";
	
}
