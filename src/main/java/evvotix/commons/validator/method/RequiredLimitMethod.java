/*
 * Passes when at least limit items of a collection are not blank by RequiredMethod.isNotBlank.
 * Without a limit, every item must pass. Failures are FATAL.
 */
package evvotix.commons.validator.method;

import java.util.Collection;

import evvotix.commons.validator.Level;

public class RequiredLimitMethod extends CollectionValidationMethod {

	private Long limit;

	{
		this.level = Level.FATAL;
	}

	public Long getLimit() {
		return limit;
	}
	
	public void setLimit(Long limit) {
		this.limit = limit;
	}
	
	@Override
	public Boolean invoke(Collection<Object> target) {
		Long effectiveLimit = this.limit;
		if (effectiveLimit == null) {
			effectiveLimit = (long) target.size();
		}
		// The fault message gets the limit actually used, so a null limit reports the collection
		// size.
		setFaultMessageParams(effectiveLimit);
		Long notBlankCounter = 0L;
		for (Object item : target) {
			if(RequiredMethod.isNotBlank(item)) {
				notBlankCounter++;
			}
		}
		return (effectiveLimit <= notBlankCounter);
	}

}
