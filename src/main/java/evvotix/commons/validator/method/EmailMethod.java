/*
 * Accepts a string only if the whole of it matches a fixed e-mail pattern; the level is fatal by
 * default.
 */
package evvotix.commons.validator.method;

import java.util.regex.Pattern;

import evvotix.commons.validator.Level;

public class EmailMethod extends StringValidationMethod {

	private static final Pattern EMAIL = Pattern.compile(
			"[\\w!#$%&'*+/=?^`{|}~-]+(\\.[\\w!#$%&'*+/=?^`{|}~-]+)*@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");

	{
		this.level = Level.FATAL;
	}

	@Override
	public Boolean invoke(String target) {
		return EMAIL.matcher(target).matches();
	}

}
