package palio.modules.hetman.exceptions;

import palio.modules.hetman.Transition;

/**
 * This Exception should be thrown when user tries to make transition but
 * does not have required priv assigned.
 *
 */
public class InsufficientPrivilegesException extends ProcessException {

    /**
     * SerialUID
     */
    private static final long serialVersionUID = 208397603818237337L;

    private final Long userId;

    private final Transition transition;

    /**
     * @param process
     * @param userId
     * @param transition
     */
    public InsufficientPrivilegesException(palio.modules.hetman.Process process, Long userId, Transition transition) {
        super(process);
        this.userId = userId;
        this.transition = transition;
    }

    /**
     * @return the userId
     */
    public Long getUserId() {
        return userId;
    }

    /**
     * @return the transition
     */
    public Transition getTransition() {
        return transition;
    }

}
