package palio.modules.hetman.exceptions;

/**
 * Exceptions caused by errors in HetMan module configuration 
 *
 */
public class HetmanException extends Exception {

    /** SerialUID */
    private static final long serialVersionUID = -7569354637154630995L;

    /**
     * @param message
     */
    public HetmanException(String message) {
        super(message);
    }

    /**
     * @param message
     * @param cause
     */
    public HetmanException(String message, Throwable cause) {
        super(message, cause);
    }

}
