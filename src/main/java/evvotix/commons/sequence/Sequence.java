/*
 * Hands out a numeric sequence whose start value and storage come from subclasses; the value is
 * loaded lazily on first use, and each increment is saved before the in-memory value moves, so a
 * failed save leaves it unchanged.
 */
package evvotix.commons.sequence;

import palio.PalioException;

public abstract class Sequence {
	
	private Long currentValue;

	public synchronized Long getCurrentValue() {
		if(currentValue == null) {
			currentValue = getInitialValue();
			if(currentValue == null) {
				return null;
			}
		}
		return currentValue;
	}

	public synchronized Long getNextValue() {
		if(currentValue == null) {
			currentValue = getInitialValue();
			if(currentValue == null) {
				return null;
			}
		}
		Long nextValue = currentValue + 1;
		// A failed save returns null without advancing, so the next call retries the same number.
		try {
			persistCurrentValue(nextValue);
		} catch(PalioException ex) {
			return null;
		}
		currentValue = nextValue;
		return currentValue;
	}

	protected abstract Long getInitialValue();
	
	protected abstract void persistCurrentValue(Long value) throws PalioException;
}
