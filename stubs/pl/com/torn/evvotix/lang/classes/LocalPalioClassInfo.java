// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.lang.classes;

/**
 * A class loaded here, by the class loader of a {@link LocalPalioClassRegistry}.
 */
public class LocalPalioClassInfo extends PalioClassInfo implements PalioClassInternalData {
	private static final long serialVersionUID = 1L;

	private final Class<?> wrappedClass;

	LocalPalioClassInfo(Class<?> wrappedClass) {
		this.wrappedClass = wrappedClass;
	}

	@Override
	public PalioClassInternalData getInternalData() {
		return this;
	}

	public Class<?> getWrappedClass() {
		return wrappedClass;
	}
}
