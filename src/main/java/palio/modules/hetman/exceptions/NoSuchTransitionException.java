package palio.modules.hetman.exceptions;

import palio.modules.hetman.State;

/**
 * This Exception should be thrown when process tries to assign
 * something to transition and if it does not exists.
 *
 */
public class NoSuchTransitionException extends ProcessException {

    /**
     * SerialUID
     */
    private static final long serialVersionUID = 730727170334044162L;
    
    private final State source;
    
    private final State destination;

    /**
	 * @param destination
	 */
	public NoSuchTransitionException(palio.modules.hetman.Process process, String message, State source, State destination) {
        super(process, message);
        this.source = source;
        this.destination = destination;
    }

    /**
     * @return the destination
     */
    public State getDestination() {
        return destination;
    }

	/**
	 * @return the source
	 */
	public State getSource() {
		return source;
	}

}
