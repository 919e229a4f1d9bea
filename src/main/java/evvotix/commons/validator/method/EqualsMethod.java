/*
 * Warning-level rule comparing the target with the configured value via equals: two nulls match,
 * and exactly one null fails.
 */
package evvotix.commons.validator.method;

import evvotix.commons.validator.Level;
import evvotix.commons.validator.ValidationMethod;

public class EqualsMethod extends ValidationMethod {

	private Object value;
	
	{
		this.level = Level.WARNING;
	}
	
	public Object getValue() {
		return value;
	}
	
	public void setValue(Object value) {
		this.value = value;
	}
	
	@Override
	public Boolean invoke(Object target) {
		// Exposes the expected value to the fault message before comparing.
		setFaultMessageParams(this.value);
		if (target == null && this.value == null) {
			return true;
		} else {
			if (target != null && this.value != null)
				return target.equals(this.value);
			return false;
		}
	}

}
