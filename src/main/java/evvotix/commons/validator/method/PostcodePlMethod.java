/*
 * Warning-level rule requiring exactly two digits, a hyphen and three digits, such as 12-345.
 */
package evvotix.commons.validator.method;

import java.util.regex.Pattern;

import evvotix.commons.validator.Level;

public class PostcodePlMethod extends StringValidationMethod {

	{
		this.level = Level.WARNING;
	}
	
	private static Pattern pattern;
	
	static {
		String regex ="\\d{2}\\-\\d{3}";
		// Compiled once and shared by all instances; matches() requires the whole string to fit,
		// not just a part.
		pattern = Pattern.compile(regex);
	}
	
	@Override
	public Boolean invoke(String target) {
		return pattern.matcher(target).matches();
	}

}
