/*
 * Holds several CustomMethod entries for one field or type, under the same CustomMethodMarker
 * meta-annotation, with no level or message of its own.
 */
package evvotix.commons.validator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import evvotix.commons.validator.method.CustomMethodMarker;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
@ValidationMethod(impl = CustomMethodMarker.class)
public @interface CustomMethods {
	
	CustomMethod[] methods();

}
