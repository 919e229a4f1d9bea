/*
 * Strips whitespace and hyphens, then accepts a 7, 9 or 14 digit number whose last digit equals a
 * weighted modulo-11 sum of the rest.
 */
package evvotix.commons.validator.method;

import evvotix.commons.validator.Level;

public class RegonMethod extends StringValidationMethod {
	
	{
		this.level = Level.ERROR;
	}

	private static final int[] weights7 = {2,3,4,5,6,7};
	private static final int[] weights9 = {8,9,2,3,4,5,6,7};
	private static final int[] weights14 = {2,4,8,5,0,9,7,3,6,1,2,4,8};
	
	@Override
	public Boolean invoke(String target) {
		String regon = target.replaceAll("[\\s\\-]", "");
		int rsize = regon.length();
		int[] weights = null;
		switch(rsize) {
			case 7: weights = weights7; break;
			case 9: weights = weights9; break;
			case 14 : weights = weights14; break;
			default : return false;
		}
		int j = 0;
		int sum = 0;
		int control = 0;	
		// A non-digit check character yields -1, so it can never match.
		int csum = Character.digit(regon.charAt(rsize-1), 10);
		for(int i=0;i<rsize-1;i++) {
			j = Character.digit(regon.charAt(i), 10);
			if (j < 0) {
				return false;
			}
			sum += j * weights[i];
		}
		// For example, a sum of 21 gives 10, which is counted as 0.
		control = sum % 11;
		if (control == 10) { //exception 
			control = 0;	
		} 
		return (control == csum);
	}
	

}
