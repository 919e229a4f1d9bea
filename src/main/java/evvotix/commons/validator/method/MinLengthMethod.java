/*
 * Accepts a string no shorter than an optional minimum; the level is fatal by default.
 */
package evvotix.commons.validator.method;

import evvotix.commons.validator.Level;

public class MinLengthMethod extends StringValidationMethod {

	private Long min;

	{
		this.level = Level.FATAL;
	}

	public void setMin(Long min) {
		this.min = min;
	}

	@Override
	public Boolean invoke(String target) {
		setFaultMessageParams(this.min);
		// The bound is inclusive: with min 3, "abc" passes and "ab" fails.
		return min == null || target.length() >= min;
	}

}
