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
		if (this.limit == null) {
			this.limit = (long) target.size();
		}
		setFaultMessageParams(this.limit);
		Long notBlankCounter = 0L;
		for (Object item : target) {
			if(RequiredMethod.isNotBlank(item)) {
				notBlankCounter++;
			}
		}
		return (this.limit <= notBlankCounter);
	}

}
