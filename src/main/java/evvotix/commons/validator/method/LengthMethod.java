/*
 * Accepts a string only if its length equals the configured value; the level is fatal by default.
 */
package evvotix.commons.validator.method;

import evvotix.commons.validator.Level;

public class LengthMethod extends StringValidationMethod {

	private Long length;

	{
		this.level = Level.FATAL;
	}

	public void setLength(Long length) {
		this.length = length;
	}

	@Override
	public Boolean invoke(String target) {
		setFaultMessageParams(this.length);
		// A null length accepts any string; with 5, "abcde" passes and "abcd" fails.
		return length == null || target.length() == length;
	}

}
