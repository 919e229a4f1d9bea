package palio.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Indicates what elements with given class/code can be inserted in annotated parent class.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Assigned {
	String[] connector() default {};
	String[] module() default {};
}
