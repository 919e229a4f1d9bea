/*
 * Adapts the generic Object check to collections: a Collection target is cast and handed to the
 * subclass's typed invoke.
 */
package evvotix.commons.validator.method;

import java.util.Collection;

import evvotix.commons.validator.ValidationMethod;

public abstract class CollectionValidationMethod extends ValidationMethod {

	@Override
	public Boolean invoke(Object target) {
		if (target instanceof Collection<?>) {
			@SuppressWarnings("unchecked")
			Collection<Object> tCollection = (Collection<Object>) target;
			return invoke(tCollection);
		} else {
			// A null target passes, and any other non-collection type fails, so the subclass never
			// sees either case.
			return target == null;
		}		
	}
	
	public abstract Boolean invoke(Collection<Object> target);

}
