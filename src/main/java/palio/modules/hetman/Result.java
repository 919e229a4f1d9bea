/*
 * Immutable outcome of a condition, action or transition: a success flag plus an optional message
 * and error message.
 */
package palio.modules.hetman;

public class Result {

    /**
     * Shared results with no messages. These are used where only success or failure matters.
     */
    public final static Result TRUE = new Result(Boolean.TRUE);
    public final static Result FALSE = new Result(Boolean.FALSE);
    private final Boolean successful;
    private final String message;
    private final String errorMessage;

    public Result(Boolean successful, String message, String errorMessage) {
        this.successful = successful;
        this.message = message;
        this.errorMessage = errorMessage;
    }

    public Result(Boolean successful, String message) {
        this(successful, message, null);
    }

    public Result(Boolean successful) {
        this(successful, null, null);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getMessage() {
        return message;
    }

    public Boolean isSuccessful() {
        return successful;
    }
}
