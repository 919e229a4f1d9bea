/*
 * Accepts a date that lies between two optional bounds, compared to the millisecond; the level is
 * fatal by default.
 */
package evvotix.commons.validator.method;

import java.util.Date;

import evvotix.commons.validator.Level;

public class DateRangeMethod extends DateValidationMethod {

	private Date min;
	private Date max;

	{
		// Instance initialisers run after the superclass constructor, so this overrides any level
		// set there.
		this.level = Level.FATAL;
	}

	public void setMin(Date min) {
		this.min = min;
	}

	public void setMax(Date max) {
		this.max = max;
	}

	@Override
	public Boolean invoke(Date target) {
		// The bounds go to the fault message before the check, so a failure can show them.
		setFaultMessageParams(this.min, this.max);
		return (min == null || target.getTime() >= min.getTime()) && (max == null || target.getTime() <= max.getTime());
	}

}
