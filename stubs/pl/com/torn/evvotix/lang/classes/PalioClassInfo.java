// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.lang.classes;

import java.io.Serializable;

/**
 * A class as the Palio compiler and the designer see it.
 */
public abstract class PalioClassInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract PalioClassInternalData getInternalData();
}
