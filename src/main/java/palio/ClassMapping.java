/*
 * Resolves a class name to a Java class and back through one shared singleton. Lookup tries the
 * default mapping table first, then an object of the current instance found by code, then a
 * permitted fully qualified Java class, then permitted classes or packages among the language's
 * imports. It returns null when every step fails.
 */
package palio;

import java.lang.reflect.AnnotatedElement;
import java.util.List;

import palio.compiler.parser.Language;

import pl.com.torn.evvotix.lang.classes.PalioClassMapping;

public class ClassMapping implements PalioClassMapping {
	private static ClassMapping instance = new ClassMapping();
	
	private ClassMapping() {}
	
	public static PalioClassMapping getInstance() {
		return instance;
	}
		
	public String getJavaClassName(String palioClassName) {
		Class javaClass = palioToJavaClass(palioClassName);
		return javaClass != null ? javaClass.getName() : null;
	}

	public String getPalioClassName(String javaClassName) {
		try {
			return javaClassToPalio(Class.forName(javaClassName));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Class palioToJavaClass(String className) {
		// With no current context the instance is null, so only the default table is consulted.
		Current current = Instance.getCurrent();
		Instance instance = current != null ? current.getInstance() : null;
		return palioToJavaClass(className, instance);
	}
	
	public static Class palioToJavaClass(String className, Instance instance) {
		Class clazz = DefaultClassMappingTable.palioToJavaClass(className);
		if (clazz != null) {
			return clazz;
		}
		
		if (instance == null) {
			return null;
		}
		
		try {
			// A found object yields its compiled Groovy class; a PalioException here is swallowed
			// and lookup falls through to the later steps.
			Long objectId = instance.getElementByCodeCache().getObject(className);
			if (objectId != null) {
				Class compiledClass = instance.getObject(objectId).getGroovyClass();

				Language.addGroovyDependency();
				
				return compiledClass;
			}
		} catch (PalioException e) {
		}
		
		Instance.InstanceType instanceType = instance.getInstanceType();
		try {
			// Any failure here, including a missing class, is ignored so that the imports are
			// tried next.
			if (PalioSecurity.canReferenceToClass(className, instanceType)) {
				return Class.forName(className);
			}
		} catch (Throwable t) {
		}
		
		List<AnnotatedElement> imports = Language.getImports();
		if (imports == null) {
			return null;
		}
		
		for (AnnotatedElement element : imports) {
			// A class import matches on simple name; a package import is used as a prefix, so
			// package a.b with name C loads a.b.C if permitted.
			if (element instanceof Class && className.equals(((Class)element).getSimpleName())) {
				if (PalioSecurity.canReferenceToClass(((Class)element).getName(), instanceType)) {
					return (Class)element;
				}
			} else {
				if (element instanceof Package) {
					try {
						if (PalioSecurity.canReferenceToClass(((Package)element).getName() + '.' + className, instanceType)) {
							return Class.forName(((Package)element).getName() + '.' + className);
						}
					} catch (ClassNotFoundException e) {
					}
				}
			}
		}
		return null;
	}
	
	public static String javaClassToPalio(Class clazz) {
		return DefaultClassMappingTable.javaClassToPalio(clazz);
	}
}
