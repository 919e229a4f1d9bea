/*
 * Accepts a string whose length lies between two optional bounds; the level is fatal by default.
 */
package evvotix.commons.validator.method;

import evvotix.commons.validator.Level;

public class LengthRangeMethod extends StringValidationMethod {

	private Long min;
	private Long max;

	{
		this.level = Level.FATAL;
	}

	public void setMin(Long min) {
		this.min = min;
	}

	public void setMax(Long max) {
		this.max = max;
	}

	@Override
	public Boolean invoke(String target) {
		setFaultMessageParams(this.min, this.max);
		// Both bounds are inclusive, and a null one leaves that side open; with min 2 and max 4,
		// lengths 2 to 4 pass.
		return (min == null || target.length() >= min) && (max == null || target.length() <= max);
	}

}
