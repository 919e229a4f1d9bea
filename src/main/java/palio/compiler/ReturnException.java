package palio.compiler;

import palio.PalioException;

/**
 * Exception carrying a value returned from executed code to its caller.
 */
public class ReturnException extends PalioException {

    private static final long serialVersionUID = -6533646841064513625L;

    /** object holding the returned value. */
    private final Object returnedValue;

    /**
     * Returns the returned value. For an exit, {@link #isExit()} should be checked first.
     */
    public Object getReturnedValue() {
        assert returnedValue != EXIT : "You should check first isExit() before trying to read return value";
        return returnedValue;
    }

    /**
     * Object reference indicating an exit exception.
     */
    public static Object EXIT = "EXIT";

    /**
     * Creates return exception.
     * @param returnedValue the value to return.
     */
    public ReturnException(Object returnedValue) {
        this.returnedValue = returnedValue;
    }

    public boolean isExit() {
        return EXIT == returnedValue;
    }

}
