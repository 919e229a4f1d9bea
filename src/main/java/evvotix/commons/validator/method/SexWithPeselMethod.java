/*
 * Checks that a sex value agrees with the parity of the tenth character of the pesel string: odd
 * means MALE, even means FEMALE. The target may be a Sex, a String naming a constant, or a String
 * key into the optional mapping, whose value may be a Sex or a constant name.
 */
package evvotix.commons.validator.method;

import java.util.Map;

import evvotix.commons.validator.Level;
import evvotix.commons.validator.ValidationMethod;

import palio.modules.Palio;

public class SexWithPeselMethod extends ValidationMethod {

	public static enum Sex {
		MALE, FEMALE
	}
	
	private String pesel;
	
	private Map<String, Sex> mapping;
	
	{
		this.level = Level.ERROR;
	}
	
	public String getPesel() {
		return pesel;
	}
	
	public void setPesel(String pesel) {
		this.pesel = pesel;
	}
	
	public Map<String, Sex> getMapping() {
		return mapping;
	}
	
	public void setMapping(Map<String, Sex> mapping) {
		this.mapping = mapping;
	}
	
	@Override
	public Boolean invoke(Object target) {
		Sex sex = null;
		if (target instanceof Sex) {
			sex = (Sex) target;
		} else {
			if (!(target instanceof String)) {
				return false;
			}
			try {
				sex = Sex.valueOf(target.toString());
			}
			catch (IllegalArgumentException ex) {}
			
			// The mapping is consulted only when the string is not an exact constant name such as
			// "MALE".
			if (sex == null && this.mapping != null) {
				Object mappedValue = this.mapping.get(target);
				if (mappedValue instanceof String) {
					try {
						sex = Sex.valueOf((String) mappedValue);
					}
					catch (IllegalArgumentException ex) {}
				} else {
					if (mappedValue instanceof Sex) {
						sex = (Sex) mappedValue;
					}
				}
			}
			if (sex == null) {
				return false;
			}
		}
		if (Palio.isNull(this.pesel) || this.pesel.length() < 10) {
			return false;
		}
		// A non-digit gives -1, whose remainder of -1 matches neither parity, so the check fails.
		int sexDigit = Character.digit(this.pesel.charAt(9), 10);

		return (sexDigit % 2 == (sex == Sex.MALE ? 1 : 0));
	}

}
