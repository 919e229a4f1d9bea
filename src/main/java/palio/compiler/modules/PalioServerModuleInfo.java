package palio.compiler.modules;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import palio.modules.core.Module;

import pl.com.torn.evvotix.lang.classes.LocalPalioClassRegistry;
import pl.com.torn.evvotix.lang.modules.PalioModuleInfo;

/**
 * Description of a registered module for the compiler and the designer: its name, version and
 * functions, i.e. the public methods declared by the module class (as {@link Module#getDescription()}).
 */
public class PalioServerModuleInfo implements PalioModuleInfo {

	private final String name;
	private final List<PalioServerModuleFunctionInfo> functions;
	private String version;

	public PalioServerModuleInfo(LocalPalioClassRegistry classRegistry, String name,
			Class<? extends Module> moduleClass) {
		this.name = name;
		List<PalioServerModuleFunctionInfo> list = new ArrayList<PalioServerModuleFunctionInfo>();
		for (Method method : moduleClass.getDeclaredMethods())
			if (Modifier.isPublic(method.getModifiers()) && !method.isSynthetic())
				list.add(new PalioServerModuleFunctionInfo(classRegistry, this, method));
		this.functions = Collections.unmodifiableList(list);
	}

	public String getName() {
		return name;
	}

	public List<PalioServerModuleFunctionInfo> getFunctions() {
		return functions;
	}

	/**
	 * Sets the version the started module reports ({@link Module#getVersion()}).
	 */
	public void setVersion(String version) {
		this.version = version;
	}

}
