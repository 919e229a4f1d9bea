package palio.modules.hetman.exceptions;

/**
 * Exceptions caused by bad handle of Hetman process 
 * (i.e. access to non-existing state) 
 *
 */
public class ProcessException extends Exception {

    /** SerialUID */
    private static final long serialVersionUID = -7569354637154630995L;

    private final palio.modules.hetman.Process process;
    
    /**
     * @param process
     */
    public ProcessException(palio.modules.hetman.Process process) {
        this.process = process;
    }
	
	public ProcessException(palio.modules.hetman.Process process, String message) {
        super(message);
        this.process = process;
    }

	/**
	 * @return the process
	 */
	public palio.modules.hetman.Process getProcess() {
		return process;
	}

}
