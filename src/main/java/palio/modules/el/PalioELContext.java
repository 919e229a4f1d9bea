package palio.modules.el;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.el.ArrayELResolver;
import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.FunctionMapper;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.VariableMapper;

import de.odysseus.el.ExpressionFactoryImpl;

/**
 * EL context of one request: the standard resolvers, functions set by
 * {@link #setFunction} and variables resolved by {@link PalioVariableMapper}.
 */
public class PalioELContext extends ELContext {

	private final CompositeELResolver resolver = new CompositeELResolver();

	private final Map<String, Method> functions = new HashMap<String, Method>();

	private final FunctionMapper functionMapper = new FunctionMapper() {
		@Override
		public Method resolveFunction(String prefix, String localName) {
			return functions.get(prefix + ":" + localName);
		}
	};

	private final VariableMapper variableMapper = new PalioVariableMapper(new ExpressionFactoryImpl());

	public PalioELContext() {
		resolver.add(new ArrayELResolver());
		resolver.add(new ListELResolver());
		resolver.add(new MapELResolver());
		resolver.add(new BeanELResolver());
	}

	/**
	 * Binds a function for expressions of this context.
	 * @param prefix      namespace prefix (or an empty string)
	 * @param localName   name of the function in the namespace
	 * @param method      static method to call
	 */
	public void setFunction(String prefix, String localName, Method method) {
		functions.put(prefix + ":" + localName, method);
	}

	@Override
	public ELResolver getELResolver() {
		return resolver;
	}

	@Override
	public FunctionMapper getFunctionMapper() {
		return functionMapper;
	}

	@Override
	public VariableMapper getVariableMapper() {
		return variableMapper;
	}
}
