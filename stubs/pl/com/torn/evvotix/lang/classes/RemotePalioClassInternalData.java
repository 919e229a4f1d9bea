// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.lang.classes;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable snapshot of a local class for the designer: its name, modifiers, supertypes and
 * public members. Other classes are referred to by name; the designer asks the same registry for
 * them (PalioClassRegistryServiceAgent).
 */
public class RemotePalioClassInternalData implements Serializable {
	private static final long serialVersionUID = 1L;

	/** A public constructor, method or field. */
	public static class Member implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String name;
		private final int modifiers;
		/** result type of a method, type of a field; null for a constructor */
		private final String typeName;
		/** null for a field */
		private final String[] parameterTypeNames;

		Member(String name, int modifiers, Class<?> type, Class<?>[] parameterTypes) {
			this.name = name;
			this.modifiers = modifiers;
			this.typeName = type != null ? type.getName() : null;
			this.parameterTypeNames = parameterTypes != null ? names(parameterTypes) : null;
		}
	}

	private final String className;
	private final int modifiers;
	private final String superclassName;
	private final String[] interfaceNames;
	private final String componentTypeName;
	private final List<Member> constructors = new ArrayList<Member>();
	private final List<Member> methods = new ArrayList<Member>();
	private final List<Member> fields = new ArrayList<Member>();

	/**
	 * @param registry	the registry the referred classes are resolved through; they are kept by name here
	 * @param info		the class to describe
	 */
	public RemotePalioClassInternalData(RemotePalioClassRegistry registry, LocalPalioClassInfo info) {
		Class<?> c = info.getWrappedClass();
		className = c.getName();
		modifiers = c.getModifiers();
		superclassName = c.getSuperclass() != null ? c.getSuperclass().getName() : null;
		interfaceNames = names(c.getInterfaces());
		componentTypeName = c.isArray() ? c.getComponentType().getName() : null;
		for (Constructor<?> constructor : c.getConstructors())
			constructors.add(new Member(className, constructor.getModifiers(), null, constructor.getParameterTypes()));
		for (Method method : c.getMethods())
			methods.add(new Member(method.getName(), method.getModifiers(), method.getReturnType(), method.getParameterTypes()));
		for (Field field : c.getFields())
			fields.add(new Member(field.getName(), field.getModifiers(), field.getType(), null));
	}

	private static String[] names(Class<?>[] classes) {
		String[] names = new String[classes.length];
		for (int i = 0; i < classes.length; i++)
			names[i] = classes[i].getName();
		return names;
	}
}
