// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal;

import java.io.Serializable;

/**
 * An element of the portal structure the designer edits, with its key.
 *
 * @param <K> type of the key
 */
public abstract class PalioElement<K> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final K id;

	protected PalioElement(K id) {
		this.id = id;
	}

	public K getId() {
		return id;
	}
}
