/*
 * Accepts a string only if all of it matches a configured regular expression; the level is fatal
 * by default.
 */
package evvotix.commons.validator.method;

import java.util.regex.Pattern;

import evvotix.commons.validator.Level;

public class RegexpMethod extends StringValidationMethod {

	private String expression;

	{
		this.level = Level.FATAL;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	@Override
	public Boolean invoke(String target) {
		setFaultMessageParams(this.expression);
		// Pattern.matches compiles the expression on every call and needs a whole-string match; a
		// null expression accepts anything.
		return expression == null || Pattern.matches(expression, target);
	}

}
