// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.lang.modules;

import java.util.List;

import pl.com.torn.evvotix.lang.classes.PalioClassInfo;
import pl.com.torn.evvotix.lang.classes.PalioClassRegistryException;
import pl.com.torn.evvotix.lang.modules.annotations.PalioParamLanguage;
import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * A function of a Palio module (palio.compiler.modules.PalioServerModuleFunctionInfo).
 */
public interface PalioModuleFunctionInfo {

	String getPublicName();

	boolean isPredictable();

	boolean isDeprecated();

	int getParameterCount();

	List<? extends PalioClassInfo> getParameters() throws PalioClassRegistryException;

	/** @return parameter names (an entry is null where the class file does not tell) */
	List<String> getParametersNames() throws PalioClassRegistryException;

	PalioParamLanguage getParamLanguage(int i);

	PalioParamMeaning getParamMeaning(int i);

	PalioClassInfo getResultClass() throws PalioClassRegistryException;

	/** @return null if the function has no @PalioMethod */
	PalioParamLanguage getResultLanguage();

	/** @return null if the function has no @PalioMethod */
	PalioParamMeaning getResultMeaning();
}
