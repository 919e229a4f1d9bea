package palio.modules.hetman.exceptions;

/**
 * Thrown when the Palio object of a hetman object does not exist
 */
public class NoSuchObjectException extends Exception {

    /** SerialUID */
    private static final long serialVersionUID = 1L;

    private final String objectCode;

    /**
     * @param objectCode code of the missing object
     */
    public NoSuchObjectException(String objectCode) {
        super(objectCode);
        this.objectCode = objectCode;
    }

    /**
     * @return code of the missing object
     */
    public String getObjectCode() {
        return objectCode;
    }

}
