/*
 * Error-level check of a ten-digit number with a weighted mod-11 check digit, after whitespace and
 * hyphens are stripped.
 */
package evvotix.commons.validator.method;

import evvotix.commons.validator.Level;

public class NipMethod extends StringValidationMethod {

	{
		this.level = Level.ERROR;
	}
	
	private static final int[] weights = {6,5,7,2,3,4,5,6,7};
	
	@Override
	public Boolean invoke(String target) {
		String nip = target.replaceAll("[\\s\\-]", "");
		int nsize = nip.length();
		if(nsize!=10) {
			return false;
		}
		int j = 0;
		int sum = 0;
		int control = 0;	
		int csum = Character.digit(nip.charAt(9), 10);
		if(csum < 0) {
			return false;
		}
		for(int i=0;i<nsize-1;i++) {
			j = Character.digit(nip.charAt(i), 10);
			if(j < 0) {
				return false;
			}
			sum += j * weights[i];
		}
		// The last digit must equal the weighted sum of the first nine modulo 11; a remainder of
		// 10 can never match a single digit, so those numbers fail.
		control = sum % 11;
		return (control == csum);
	}
	
}
