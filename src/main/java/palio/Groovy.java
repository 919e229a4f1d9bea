/*
 * Static helpers that let Groovy code reach the current request context: the instance, its writers
 * and markup builder, modules by name, and classes from the instance's Groovy engine. Both object
 * calls run between MethodCaller.enableTryHandling and disableTryHandling. The finally block makes
 * sure disable runs even when the call throws.
 */
package palio;

import groovy.lang.Closure;
import groovy.lang.GroovyObject;
import groovy.xml.MarkupBuilder;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.LinkedList;

import palio.compiler.MethodCaller;
import palio.compiler.MethodCallerNoOutput;
import palio.compiler.PalioCode;
import palio.modules.Palio;
import palio.modules.core.Module;

public class Groovy {

	/**
	 * Looked up once when the class loads. If the lookup fails it stays null, and asPalioCode then
	 * passes that null on.
	 */
	private final static Method callClosure;
	static {
		Method method;
		try {
			method = Closure.class.getMethod("call");
		} catch (NoSuchMethodException e) {
			method = null;
			Logger.error("Cannot get reflect method Closure.call()");
		}
		callClosure = method;
	}

	public static Current current() {
		return Instance.getCurrent();
	}

	public static Instance instance() {
		return current().getInstance();
	}

	public static PrintWriter out() {
		return current().getWriter();
	}

	public static OutputStream sout() {
		return current().getOutputStream();
	}

	public static MarkupBuilder xout() {
		return current().getMarkupBuilder();
	}

	/**
	 * The cast is unchecked, so a module of the wrong type surfaces as a ClassCastException at the
	 * caller's assignment.
	 */
	public static <T extends Module> T module(String module) {
		return (T) instance().getModuleManager().getModule(module);
	}

	/**
	 * Sets one property on the object for each name, holding the module found under that same
	 * name.
	 */
	public static void modules(GroovyObject object, String... modules) {
		for (String module : modules)
			object.setProperty(module, module(module));
	}

	public static Class getClass(String groovyClass) throws ClassNotFoundException {
		return instance().getGroovyEngine().loadClass(groovyClass);
	}

	@SuppressWarnings("unchecked")
	public static Object object(Long ID, Object... params) throws PalioException {
		MethodCaller.enableTryHandling();
		try {
			return Palio.object(ID, params);
		} finally {
			MethodCaller.disableTryHandling();
		}
	}

	public static Object object(String code, Object... params) throws PalioException {
		MethodCaller.enableTryHandling();
		try {
			return ((Palio) module("palio")).object(code, params);
		} finally {
			MethodCaller.disableTryHandling();
		}
	}

	@SuppressWarnings("unchecked")
	public static PalioCode asPalioCode(Closure closure) {
		LinkedList list = new LinkedList();
		list.add(new MethodCallerNoOutput(closure, callClosure, null, -1));
		return new PalioCode(list);
	}
}
