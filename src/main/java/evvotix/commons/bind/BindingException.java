package evvotix.commons.bind;

/**
 * Binding failure that the end user cannot resolve (see {@link DataBinder#bind(java.util.Map)}).
 */
public class BindingException extends RuntimeException {

	private static final long serialVersionUID = -2318817434431590214L;

	public BindingException(Throwable cause) {
		super(cause);
	}

}
