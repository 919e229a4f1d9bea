/*
 * Immutable, serializable record of a module's name, implementing class name and version, each set
 * once by the constructor.
 */
package palio.services.modules;

import java.io.Serializable;

public class PalioModuleEntry implements Serializable {

    /**
     * A fixed serialVersionUID lets serialized entries still deserialize after recompiling, as
     * long as the fields stay compatible.
     */
    static final long serialVersionUID = -8144187220666369597L;
	public final String name;
	public final String className;
	public final String version;

	public PalioModuleEntry(String moduleName, String moduleClass, String version) {

		className = moduleClass;
		name = moduleName;
		this.version = version;
	}
}
