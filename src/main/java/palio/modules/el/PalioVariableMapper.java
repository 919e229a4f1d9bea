package palio.modules.el;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.el.ExpressionFactory;
import javax.el.ValueExpression;
import javax.el.VariableMapper;

import palio.modules.Palio;

/**
 * Implementation of {@link VariableMapper} that resolves unbound variables
 * as palio parameters, trying the name prefixed with @ first.
 */

public class PalioVariableMapper extends VariableMapper {

	/**
	 * Used to create ValueExpression for palio param.
	 */
	private final ExpressionFactory expressionFactory;

	/**
	 * Explicit variable bindings; a real map is created on first binding.
	 */
	private Map<String,ValueExpression> map = Collections.emptyMap();

	/**
	 * For this constructor argument we pass expression factory used in
	 * expression context that uses this variable mapper.
	 * @param expressionFactory
	 */
	public PalioVariableMapper(ExpressionFactory expressionFactory){
		super();
		this.expressionFactory = expressionFactory;
	}
	
	@Override
	public ValueExpression resolveVariable(String variable) {
		// look for variable binding in binding map
		ValueExpression ve = map.get(variable);
		if(ve!=null)
			return ve;
		// not found - try to retrieve value of this variable from palio object model
		Object value = getVariableValue(variable);
		return expressionFactory.createValueExpression(value, Object.class);
	}

	@Override
	public ValueExpression setVariable(String variable,
			ValueExpression expression) {
		if(map.isEmpty())
			map = new HashMap<String,ValueExpression>();
		return map.put(variable, expression);
	}
	
	/**
	 * Try to retrieve value of palio parameter for the variable
	 * @param variable
	 * @return parameter value or <code>null</code>
	 */
	private Object getVariableValue(final String variable) {
		Object value = null;
		if(variable.charAt(0) != '@') {
			value = Palio.getParam("@" + variable);
			if (value == null)
				value = Palio.getParam(variable);
		} else {
			value = Palio.getParam(variable);
		}
		return value;
	}

}
