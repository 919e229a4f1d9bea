/*
 * Runs designer requests against the live instance. An Object[] request holds a module name, a
 * method name and an argument array; the matching public method is called by reflection, and the
 * reply is either its result or the innermost cause of any failure. Any other request gets a map
 * of the instance's SQL connectors, from name to implementation class name. findMethod first tries
 * an exact lookup on the arguments' runtime classes, then scans for a method with the same name
 * and arity whose parameters accept the arguments.
 */
package palio.services.designer;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import palio.Instance;
import palio.connectors.Connector;
import palio.connectors.SQLConnector;
import palio.modules.core.Module;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

public class PalioModuleInvokerServiceAgent implements ServiceAgent
{
	private final Instance instance;

	public PalioModuleInvokerServiceAgent(Instance instance)
	{
		this.instance = instance;
	}

	private static Method findMethod(Class type, String name, Class[] paramsClass, Object[] params) throws NoSuchMethodException
	{
		try {
			return type.getMethod(name, paramsClass);
		} catch(NoSuchMethodException e) {
			for(Method m : type.getMethods()) {
				Class<?>[] types = m.getParameterTypes();
				if (!m.getName().equals(name) || types.length != params.length) {
					continue;
				}
				boolean ok = true;
				for(int i = 0; i < types.length && ok; i++) {
					// For a primitive parameter this builds a one-element array and reads its
					// default element, which comes back boxed, so t becomes the wrapper class; for
					// an int parameter t is Integer.class, and an Integer argument then matches.
					Class<?> t = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0).getClass() : types[i];
					// A null argument fits only a reference parameter, because a primitive cannot
					// take null.
					ok = params[i] == null ? !types[i].isPrimitive() : t.isInstance(params[i]);
				}
				if (ok) {
					return m;
				}
			}
			throw e;
		}
	}

	public void removeNotificationListener(User user)
	{
	}

	public void addNotificationListener(User user)
	{
	}

	public void handleCall(Object request, Call call) throws OmeaException
	{
		if(request instanceof Object[])
		{
			String moduleName = (String) ((Object[])request)[0];
			String methodName = (String) ((Object[])request)[1];
			Object[] params = (Object[]) ((Object[])request)[2];
			Class[] paramsClass = new Class[params.length];

			for(int i = 0; i < params.length; i++) {
				if (params[i] != null) {
					paramsClass[i] = params[i].getClass();
				} else {
					// Null arguments get Object.class, so the exact lookup finds only methods
					// declaring Object there; other null-taking methods are found by the scan in
					// findMethod.
					paramsClass[i] = Object.class;
				}
			}

			try {
				Module module = instance.getModule(moduleName);
				Method method = findMethod(module.getClass(), methodName, paramsClass, params);

				Object result = method.invoke(module, params);
				call.say(result);
			} catch(Throwable e) {
				Throwable root = e;
				// The walk stops when a throwable names itself as its cause. An
				// InvocationTargetException from invoke is unwrapped, so the caller gets the
				// module method's own exception.
				while(root.getCause() != null && root.getCause() != root) {
					root = root.getCause();
				}

				call.say(root);
			}
		} else {
			Map connectors = instance.getConnectors();
			Map<String, String> result = new HashMap<String, String>(connectors.size());

			for(Object o : connectors.values()) {
				// Connectors that are not SQLConnector instances are left out of the reply.
				if (o instanceof SQLConnector) {
					Connector connector = (Connector) o;
					result.put(connector.getName(), connector.getClass().getName());
				}
			}

			call.say(result);
		}
	}
}
