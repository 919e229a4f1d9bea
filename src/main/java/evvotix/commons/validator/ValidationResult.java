/*
 * Collects validation faults in a list created lazily on the first addFaults call; a result counts
 * as valid while that list is null or empty.
 */
package evvotix.commons.validator;

import java.util.LinkedList;
import java.util.List;

public class ValidationResult {

	private List<ValidationFault> faults;

	public List<ValidationFault> getFaults() {
		return faults;
	}

	public void setFaults(List<ValidationFault> faults) {
		this.faults = faults;
	}
	
	public void addFaults(List<ValidationFault> validationFaults) {
		if (faults == null) {
			faults = new LinkedList<ValidationFault>();
		}
		faults.addAll(validationFaults);
	}
	
	public Boolean isValid() {
		return faults == null || faults.isEmpty();
	}

}
