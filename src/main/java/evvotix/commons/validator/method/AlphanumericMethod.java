/*
 * Warning-level string rule that passes when the text holds only letters or digits, as judged by
 * StringUtils.isAlphanumeric.
 */
package evvotix.commons.validator.method;

import evvotix.commons.validator.Level;

import org.apache.commons.lang.StringUtils;

public class AlphanumericMethod extends StringValidationMethod {

	{
		this.level = Level.WARNING;
	}
	
	@Override
	public Boolean invoke(String target) {
		return StringUtils.isAlphanumeric(target);
	}

}
