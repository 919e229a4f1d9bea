/*
 * Routes Date targets to the subclass's typed invoke, so subclasses never receive null.
 */
package evvotix.commons.validator.method;

import java.util.Date;

import evvotix.commons.validator.ValidationMethod;

public abstract class DateValidationMethod extends ValidationMethod {

	@Override
	public Boolean invoke(Object target) {
		if (target instanceof Date) {
			return invoke((Date) target);
		}
		// A null target passes, and any non-Date type fails.
		return target == null;
	}
	
	public abstract Boolean invoke(Date target);

}
