/*
 * Creates a sequence for a name that SequenceGroup has already upper-cased.
 */
package evvotix.commons.sequence;

public interface SequenceFactory {

	Sequence createSequence(String sequenceName);
}
