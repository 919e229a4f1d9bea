/*
 * Caches one Sequence per name, creating each on first request through the factory, and guards the
 * map with a read/write lock so lookups of existing sequences can run concurrently.
 */
package evvotix.commons.sequence;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SequenceGroup {
	
	private final SequenceFactory factory;
	
	private final Map<String,Sequence> sequences = new HashMap<String, Sequence>();

	private final ReadWriteLock sequencesLock = new ReentrantReadWriteLock();
	
	public SequenceGroup(SequenceFactory factory) {
		this.factory = factory;
	}

	public Sequence getSequence(String sequenceName) {
		// Upper-casing makes names case-insensitive, so "orders" and "ORDERS" share one sequence.
		sequenceName = sequenceName.toUpperCase();
		sequencesLock.readLock().lock();
		try {
			Sequence sequence = sequences.get(sequenceName);
			if(sequence == null) {
				try {
					// A read lock cannot be upgraded, so it must be released before taking the
					// write lock, or this thread would deadlock.
					sequencesLock.readLock().unlock();
					sequencesLock.writeLock().lock();
					// Another thread may have inserted the sequence between the two locks, so the
					// map is checked again.
					sequence = sequences.get(sequenceName);
					if(sequence == null) {
	                	sequence = factory.createSequence(sequenceName);
	                	if(sequence == null) {
	                		// A null result is not cached, so a later call tries the factory
	                		// again.
	                		return null;
	                	}
	                    sequences.put(sequenceName, sequence);
	                }
				} finally {
					// Re-taking the read lock before releasing the write lock keeps the outer
					// finally's unlock balanced, including on the early null return.
					sequencesLock.readLock().lock();
					sequencesLock.writeLock().unlock();
				}
            }
			return sequence;
		} finally {
			sequencesLock.readLock().unlock();
		}
	}
}
