/*
 * Adapts the generic Object check to strings, optionally trimming first, and hands the text to the
 * subclass's typed invoke; null passes and non-String targets fail.
 */
package evvotix.commons.validator.method;

import evvotix.commons.validator.ValidationMethod;

import org.apache.commons.lang.StringUtils;

public abstract class StringValidationMethod extends ValidationMethod {

	/**
	 * Off by default, so subclasses receive the raw string.
	 */
	private Boolean trim = false;
	
	public Boolean getTrim() {
		return trim;
	}
	
	public void setTrim(Boolean trim) {
		this.trim = trim;
	}

	@Override
	public Boolean invoke(Object target) {
		if (target instanceof String) {
			String targetAsString = (String) target;
			if(this.trim) {
				targetAsString = StringUtils.trimToNull(targetAsString);
				// With trimming on, an empty or whitespace-only string passes here without
				// reaching the subclass.
				if(targetAsString == null) {
					return true;
				}			
			}
			return invoke(targetAsString);
		} else {
			return target == null;
		}

	}

	public abstract Boolean invoke(String target);

}
