/*
 * Error-level check of an eleven-digit number whose weighted digit sum, with the last digit at
 * weight 1, must be a multiple of ten.
 */
package evvotix.commons.validator.method;

import evvotix.commons.validator.Level;

public class PeselMethod extends StringValidationMethod {

	{
		this.level = Level.ERROR;
	}
	
	private static final int[] weights = {1,3,7,9,1,3,7,9,1,3,1};
	
	@Override
	public Boolean invoke(String pesel) {
		// Only surrounding whitespace is removed, so inner spaces or hyphens fail the pattern.
		pesel = pesel.trim();
		if(pesel.matches("[0-9]{11}")) {
			int chk = 0;
			for(int i=0;i<11;i++) {
				chk += weights[i] * Character.digit(pesel.charAt(i), 10);
			}
			if(chk > 0) {
				return (chk % 10 == 0);
			}
		}
		return false;
	}

}
