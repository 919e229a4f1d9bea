package palio.modules.hetman.exceptions;

/**
 * Business error raised by a transition's code (condition, action); the state view shows its message to the user
 */
public class BussinessException extends Exception {

    /** SerialUID */
    private static final long serialVersionUID = 1L;

    /**
     * @param message message for the user
     */
    public BussinessException(String message) {
        super(message);
    }

}
