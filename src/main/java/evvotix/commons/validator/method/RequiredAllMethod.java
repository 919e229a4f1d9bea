/*
 * Fatal-level collection rule that fails if any element is null or a blank String; an empty
 * collection passes.
 */
package evvotix.commons.validator.method;

import java.util.Collection;

import evvotix.commons.validator.Level;

public class RequiredAllMethod extends CollectionValidationMethod {
	
	{
		this.level = Level.FATAL;
	}

	@Override
	public Boolean invoke(Collection<Object> target) {
		for (Object item : target) {
			if (!RequiredMethod.isNotBlank(item)) {
				return false;
			}
		}
		return true;
	}

}
