/*
 * Runtime-retained method annotation, readable by reflection, attaching privilege names, view
 * names, an exception handler class, a request-token flag and an alias to a handler method.
 */
package evvotix.mvc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import evvotix.commons.exception.ExceptionHandler;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface RequestHandler {

	String[] privs() default {};

	String[] view() default {};

	String[] finalView() default {};

	boolean defaultHandler() default false;
	
	Class<? extends ExceptionHandler> exceptionHandler() default ExceptionHandler.class;
	
	boolean checkRequestToken() default false;
	
	String alias() default "";  
	
}
