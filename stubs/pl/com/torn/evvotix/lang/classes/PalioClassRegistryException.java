// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.lang.classes;

/**
 * A class the registries cannot find or describe.
 */
public class PalioClassRegistryException extends Exception {
	private static final long serialVersionUID = 1L;

	public PalioClassRegistryException(String message) {
		super(message);
	}
}
