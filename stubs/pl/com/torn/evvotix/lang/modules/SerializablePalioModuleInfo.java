// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.lang.modules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pl.com.torn.evvotix.lang.classes.PalioClassInfo;
import pl.com.torn.evvotix.lang.classes.PalioClassRegistryException;
import pl.com.torn.evvotix.lang.classes.RemotePalioClassRegistry;
import pl.com.torn.evvotix.lang.modules.annotations.PalioParamLanguage;
import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * Serializable copy of a module's description for the designer (PalioModulesServiceAgent): name,
 * version and, per function, what the editor needs to complete and check calls. Classes are given
 * by name; the designer asks the remote class registry for them.
 */
public class SerializablePalioModuleInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** One function of the module. */
	public static class Function implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String publicName;
		private final boolean predictable;
		private final boolean deprecated;
		private final String[] parameterClassNames;
		/** null where the class file does not tell */
		private final List<String> parameterNames;
		private final PalioParamLanguage[] parameterLanguages;
		private final PalioParamMeaning[] parameterMeanings;
		private final String resultClassName;
		private final PalioParamLanguage resultLanguage;
		private final PalioParamMeaning resultMeaning;

		Function(PalioModuleFunctionInfo function) throws PalioClassRegistryException {
			publicName = function.getPublicName();
			predictable = function.isPredictable();
			deprecated = function.isDeprecated();
			int count = function.getParameterCount();
			List<? extends PalioClassInfo> parameters = function.getParameters();
			parameterClassNames = new String[count];
			parameterLanguages = new PalioParamLanguage[count];
			parameterMeanings = new PalioParamMeaning[count];
			for (int i = 0; i < count; i++) {
				parameterClassNames[i] = parameters.get(i).getInternalData().getWrappedClass().getName();
				parameterLanguages[i] = function.getParamLanguage(i);
				parameterMeanings[i] = function.getParamMeaning(i);
			}
			parameterNames = readParameterNames(function);
			resultClassName = function.getResultClass().getInternalData().getWrappedClass().getName();
			resultLanguage = function.getResultLanguage();
			resultMeaning = function.getResultMeaning();
		}

		private static List<String> readParameterNames(PalioModuleFunctionInfo function) throws PalioClassRegistryException {
			try {
				return new ArrayList<String>(function.getParametersNames());
			} catch (RuntimeException e) {
				// names are read from the class file and are only a hint for the editor: one the
				// reader fails on must not keep the module from registering
				return null;
			}
		}
	}

	private final String name;
	private String version;
	private final List<Function> functions = new ArrayList<Function>();

	/**
	 * @param registry	the registry the designer resolves the class names of this description through
	 * @param module	the module to describe
	 */
	public SerializablePalioModuleInfo(RemotePalioClassRegistry registry, PalioModuleInfo module) throws PalioClassRegistryException {
		name = module.getName();
		for (PalioModuleFunctionInfo function : module.getFunctions())
			functions.add(new Function(function));
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
