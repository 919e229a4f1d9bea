/*
 * Fatal-level rule that fails on null or on a String that is empty or holds only whitespace.
 */
package evvotix.commons.validator.method;

import evvotix.commons.validator.Level;
import evvotix.commons.validator.ValidationMethod;

import org.apache.commons.lang.StringUtils;

public class RequiredMethod extends ValidationMethod {

	{
		this.level = Level.FATAL;
	}
		
	@Override
	public Boolean invoke(Object target) {
		return isNotBlank(target);
	}
	
	/**
	 * Also used by the collection rule. Non-String values only need to be non-null, so an empty
	 * list still passes.
	 */
	public static Boolean isNotBlank(Object target) {
		if(target instanceof String) {
			return StringUtils.trimToNull(target.toString()) != null;
		}else {
			return target != null;
		}
	}

}
