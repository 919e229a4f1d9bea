// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.lang.modules;

import java.util.List;

/**
 * A Palio module as the compiler and the designer see it (palio.compiler.modules.PalioServerModuleInfo).
 */
public interface PalioModuleInfo {

	/** @return the module's name, as Palio code calls it */
	String getName();

	/** @return the module's functions */
	List<? extends PalioModuleFunctionInfo> getFunctions();
}
