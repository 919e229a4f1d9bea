/*
 * Warning-level string rule that passes when the text holds only letters, digits and spaces, as
 * judged by StringUtils.isAlphanumericSpace.
 */
package evvotix.commons.validator.method;

import evvotix.commons.validator.Level;

import org.apache.commons.lang.StringUtils;

public class AlphanumericSpaceMethod extends StringValidationMethod {

	{
		this.level = Level.WARNING;
	}

	
	@Override
	public Boolean invoke(String target) {
		return StringUtils.isAlphanumericSpace(target);
	}
	
}
