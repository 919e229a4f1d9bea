// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.lang.classes;

/**
 * Translation between the class names Palio code writes and Java class names (palio.ClassMapping).
 */
public interface PalioClassMapping {

	/** @return the Java class name for a Palio class name, or null if there is none */
	String getJavaClassName(String palioClassName);

	/** @return the Palio class name for a Java class name, or null if there is none */
	String getPalioClassName(String javaClassName);
}
