/*
 * Accepts a date that is not later than an optional upper bound; the level is fatal by default.
 */
package evvotix.commons.validator.method;

import java.util.Date;

import evvotix.commons.validator.Level;

public class MaxDateMethod extends DateValidationMethod {

	private Date max;

	{
		this.level = Level.FATAL;
	}

	public void setMax(Date max) {
		this.max = max;
	}

	@Override
	public Boolean invoke(Date target) {
		setFaultMessageParams(this.max);
		// The bound is inclusive to the millisecond, and a null max accepts every date.
		return max == null || target.getTime() <= max.getTime();
	}

}
