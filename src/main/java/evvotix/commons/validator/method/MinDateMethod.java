/*
 * Fatal-level date rule rejecting dates earlier than min; an equal instant passes.
 */
package evvotix.commons.validator.method;

import java.util.Date;

import evvotix.commons.validator.Level;

public class MinDateMethod extends DateValidationMethod {

	private Date min;
	
	{
		this.level = Level.FATAL;
	}
	
	public Date getMin() {
		return min;
	}
	
	public void setMin(Date min) {
		this.min = min;
	}
	
	@Override
	public Boolean invoke(Date target) {
		setFaultMessageParams(this.min);
		// An unset min accepts any date, and the comparison uses epoch milliseconds.
		return min == null || target.getTime() >= min.getTime();
	}

}
