// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.lang.classes;

/**
 * What a class info holds on this side: the Java class itself.
 */
public interface PalioClassInternalData {

	Class<?> getWrappedClass();
}
