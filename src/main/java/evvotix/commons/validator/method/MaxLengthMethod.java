/*
 * Accepts a string no longer than an optional maximum; the level is fatal by default.
 */
package evvotix.commons.validator.method;

import evvotix.commons.validator.Level;

public class MaxLengthMethod extends StringValidationMethod {

	private Long max;

	{
		this.level = Level.FATAL;
	}

	public void setMax(Long max) {
		this.max = max;
	}

	@Override
	public Boolean invoke(String target) {
		setFaultMessageParams(this.max);
		// The bound is inclusive: with max 3, "abc" passes and "abcd" fails.
		return max == null || target.length() <= max;
	}

}
