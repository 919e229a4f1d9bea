/*
 * Method annotation carrying a language, a meaning and a predictable flag; each attribute has a
 * default, so a bare annotation is valid.
 */
package evvotix.modules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamLanguage;
import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * RUNTIME retention keeps these values readable through reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PalioMethod {

	PalioParamLanguage language() default PalioParamLanguage.NO_LANGUAGE;
	
	PalioParamMeaning meaning() default PalioParamMeaning.NO_MEANING;
	
	boolean predictable() default false;
	
}
