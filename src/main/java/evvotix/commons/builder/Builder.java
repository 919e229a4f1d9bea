package evvotix.commons.builder;

/**
 * Builds an object on demand (see {@link evvotix.commons.register.Register}).
 *
 * @param <T> - type of the built objects.
 */
public interface Builder<T> {

	/**
	 * Builds a new object.
	 * @return the built object.
	 */
	T build();

}
