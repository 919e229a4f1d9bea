/*
 * Describes one Java method of a server module as a module function. It answers queries by
 * reflection on the wrapped Method and its annotations, and maps Java types to Palio classes
 * through the class registry. matches tests whether given argument classes fit the parameters, and
 * overloads compares parameter assignability against another function of equal arity.
 * getParametersNames reads the declaring class file with the JDK's internal BCEL parser to recover
 * source parameter names from the local variable table.
 */
package palio.compiler.modules;

import com.sun.org.apache.bcel.internal.classfile.ClassParser;
import com.sun.org.apache.bcel.internal.classfile.JavaClass;
import com.sun.org.apache.bcel.internal.classfile.LocalVariableTable;
import com.sun.org.apache.bcel.internal.generic.Type;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import evvotix.modules.PalioMethod;
import evvotix.modules.PalioParam;

import pl.com.torn.evvotix.lang.classes.LocalPalioClassInfo;
import pl.com.torn.evvotix.lang.classes.LocalPalioClassRegistry;
import pl.com.torn.evvotix.lang.classes.PalioClassInfo;
import pl.com.torn.evvotix.lang.classes.PalioClassRegistryException;
import pl.com.torn.evvotix.lang.modules.PalioModuleFunctionInfo;
import pl.com.torn.evvotix.lang.modules.annotations.PalioParamLanguage;
import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

public class PalioServerModuleFunctionInfo implements PalioModuleFunctionInfo {

	private final LocalPalioClassRegistry classRegistry;
	private final PalioServerModuleInfo module;
	private final Method method;

	public PalioServerModuleFunctionInfo(LocalPalioClassRegistry classRegistry,
			PalioServerModuleInfo module, Method method) {
		this.classRegistry = classRegistry;
		this.module = module;
		this.method = method;
	}

	public PalioServerModuleInfo getModule() {
		return module;
	}

	public String getInternalName() {
		return method.getName();
	}

	public String getPublicName() {
		String name = method.getName();
		// Only one leading underscore is dropped: "_if" becomes "if" and "__x" becomes "_x".
		return name.charAt(0) == '_' ? name.substring(1) : name;
	}
	
	public boolean isPredictable() {
		PalioMethod methodAnnotation = method.getAnnotation(PalioMethod.class);
		// A method without a PalioMethod annotation counts as not predictable.
		return methodAnnotation != null ? methodAnnotation.predictable() : false;
	}

	public PalioClassInfo getResultClass() throws PalioClassRegistryException {
		return classRegistry.getClass(method.getReturnType());
	}

	public List<LocalPalioClassInfo> getParameters() throws PalioClassRegistryException {
		return classRegistry.getClasses(method.getParameterTypes());
	}

	/**
	 * Parameters are checked by position, and a different count fails at once. Each declared type
	 * must be assignable from the wrapped class of the matching argument, so a declared Object
	 * accepts a String argument while a declared String rejects an Object.
	 */
	public boolean matches(PalioClassInfo... parameters) throws PalioClassRegistryException {
		Class<?>[] checkClasses = method.getParameterTypes();
		if (checkClasses.length != parameters.length)
			return false;
		for (int j = 0; j < checkClasses.length; j++) {
			if (!checkClasses[j].isAssignableFrom(parameters[j]
					.getInternalData().getWrappedClass()))
				return false;
		}
		return true;
	}

	/**
	 * Returns true when each of this method's parameter types can be assigned to the other
	 * function's parameter at the same position, meaning this one is at least as specific
	 * everywhere. Equal parameter counts are a precondition that is only asserted.
	 */
	public boolean overloads(PalioModuleFunctionInfo function)
			throws PalioClassRegistryException {
		Class<?>[] firstParameters = method.getParameterTypes();
		List<? extends PalioClassInfo> secondParameters = function.getParameters();
		assert firstParameters.length == secondParameters.size();
		for (int i = 0; i < firstParameters.length; i++)
			if (!secondParameters.get(i).getInternalData().getWrappedClass()
					.isAssignableFrom(firstParameters[i]))
				return false;
		return true;
	}

	public PalioParamLanguage getParamLanguage(int i) {
		// Only a PalioParam annotation on parameter i is read; an i outside the parameter range
		// throws ArrayIndexOutOfBoundsException.
		for (Annotation annotation : method.getParameterAnnotations()[i])
			if (annotation.annotationType() == PalioParam.class)
				return ((PalioParam) annotation).language();
		return PalioParamLanguage.NO_LANGUAGE;
	}

	public PalioParamMeaning getParamMeaning(int i) {
		for (Annotation annotation : method.getParameterAnnotations()[i])
			if (annotation.annotationType() == PalioParam.class)
				return ((PalioParam) annotation).meaning();
		return PalioParamMeaning.NO_MEANING;
	}

	public PalioParamLanguage getResultLanguage() {
		// Unlike the per-parameter getters, a missing PalioMethod annotation yields null here
		// rather than a NO_ constant.
		return method.getAnnotation(PalioMethod.class) != null ?
				method.getAnnotation(PalioMethod.class).language() : null;
	}

	public int getParameterCount() {
		return method.getParameterTypes().length;
	}

	public PalioParamMeaning getResultMeaning() {
		return method.getAnnotation(PalioMethod.class) != null ?
				method.getAnnotation(PalioMethod.class).meaning() : null;
	}

	public boolean isDeprecated() {
		return method.isAnnotationPresent(Deprecated.class);
	}

	public List<String> getParametersNames()
			throws PalioClassRegistryException {
		List<String> paramNames = new ArrayList<String>();
		URL url = null;
		try {
			ClassLoader contextClassLoader = Thread.currentThread()
					.getContextClassLoader();
			// The dotted class name becomes a resource path using the platform file separator, so
			// a.b.C becomes a/b/C where the separator is a slash.
			String className = method.getDeclaringClass().getName().replace(
					'.', File.separatorChar);
			// fall back to alternative resource names if the class file
			// cannot be found under the plain name
			url = contextClassLoader.getResource(className + ".class");
			if (url == null)
				url = contextClassLoader.getResource(File.separatorChar
						+ className + ".class");
			if (url == null)
				url = contextClassLoader
						.getResource(File.separatorChar + className);
			// If no resource name resolves, an empty list is returned instead of failing.
			if (url == null)
				return paramNames;
			String path = url.getPath();
			// Escaped spaces and backslashes are decoded so the path can be opened as a file.
			path = path.replace("%20", " ").replace("%5c", "/");
			JavaClass clazz;
			// A jar path looks like file:/x/lib.jar!/a/C.class. The jar file is taken from after
			// the first colon through ".jar", giving /x/lib.jar. The entry is taken from after
			// ".jar!/", giving a/C.class.
			if (url.getProtocol().equals("jar")) {
				int indexOfJarEntry = path.indexOf(".jar!");
				clazz = new ClassParser(path.substring(path
						.indexOf(':') + 1, indexOfJarEntry + 4), path
						.substring(indexOfJarEntry + 6)).parse();
			} else {
				clazz = new ClassParser(path).parse();
			}
			// Overloads are told apart by requiring the same name, the same argument count and
			// every argument type equal to the reflected parameter type.
			for (com.sun.org.apache.bcel.internal.classfile.Method m : clazz
					.getMethods())
				if (m.getName().equals(method.getName())) {
					int size = m.getArgumentTypes().length;
					if (size == method.getParameterTypes().length) {
						boolean theSameMethod = true;
						for (int i = 0; i < size; i++) {
							Class<?> parameterType = method.getParameterTypes()[i];
							Type argumentType = m.getArgumentTypes()[i];
							if (!Type.getType(parameterType).equals(
									argumentType)) {
								theSameMethod = false;
								break;
							}
						}
						if (theSameMethod) {
							// Local variable slots start at 1 for instance methods because slot 0
							// holds this. Each argument advances by its type size, so long and
							// double take two slots. For example, (int, long, String) on an
							// instance method reads slots 1, 2 and 4.
							int slot = m.isStatic() ? 0 : 1;
							for (int i = 0; i < size; i++) {
								LocalVariableTable localVariableTable = m
										.getLocalVariableTable();
								// Without a local variable table, a null is added for each
								// parameter, so the list still holds one entry per parameter.
								paramNames.add(localVariableTable != null ?
										localVariableTable.getLocalVariable(slot)
												.getName() :
											null);
								slot += m.getArgumentTypes()[i].getSize();
							}
							return paramNames;
						}
					}
				}
			// No matching method in the class file gives an empty list.
			return paramNames;
		} catch (IOException ioe) {
			// The error is only logged. The list is still empty here, because names are added only
			// after parsing succeeds.
			System.err
					.println("[evvoTix] Unable to parse parameter names for resource: "
							+ url.toString() + ", cause: " + ioe.getMessage());
			return paramNames;
		}
	}
	
}
