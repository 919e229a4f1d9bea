package evvotix.commons.validator.method;

import evvotix.commons.validator.Level;

import org.apache.commons.lang.StringUtils;

/**
 * Warning-level rule passing when every character is a digit, per StringUtils.isNumeric; signs and
 * decimal points fail.
 */
public class NumericMethod extends StringValidationMethod {

	{
		this.level = Level.WARNING;
	}
	
	@Override
	public Boolean invoke(String target) {
		return StringUtils.isNumeric(target);
	}

}
