/*
 * Reuses released values before issuing new ones: getNextValue returns the smallest stored gap and
 * only falls back to the parent sequence when none remain. The gap set is loaded lazily from
 * getInitialGapValues, which must return a set that accepts add and remove.
 */
package evvotix.commons.sequence;

import java.util.Collections;
import java.util.Set;

public abstract class GapAwareSequence extends Sequence {

	protected Set<Long> gapValues;

	public synchronized Long getCurrentValue() {
		throw new RuntimeException("not supported");
	}

	public synchronized Long getNextValue() {
		Long value = getNextValueFromGap();
		if(value != null) {
			return value;
		}
		return super.getNextValue();
	}
	
	public synchronized void putGapValue(Long value) {
		if(gapValues == null) {
			gapValues = getInitialGapValues();
		}
		gapValues.add(value);
	}
	
	/**
	 * Does not trigger the lazy load, so it reports 0 until another gap method has run.
	 */
	public synchronized Long gapsCount() {
		return gapValues == null ? 0L : (long) gapValues.size();
	}
	
	protected Long getCurrentValueFromGap() {
		if(gapValues == null) {
			gapValues = getInitialGapValues();
		}
		if(gapValues.isEmpty()) {
			return null;
		}
		return Collections.min(gapValues);
	}
	
	protected Long getNextValueFromGap() {
		if(gapValues == null) {
			gapValues = getInitialGapValues();
		}
		if(gapValues.isEmpty()) {
			return null;
		}
		// For example, gaps {7, 3, 9} yield 3 and leave {7, 9}.
		Long val = Collections.min(gapValues);
		gapValues.remove(val);
		return val;
	}
	
	protected abstract Set<Long> getInitialGapValues(); 

}
