package palio.listeners;

import palio.PalioException;

/**
 * Configuration of file logging for listener.
 */
public class ListenerLogConfiguration {

	private final String nameForLog;
	private final String fileLog;
	private final String fileErrorLog;

	/**
	 * Creates configuration based on given values.
	 * @param nameForLog name of configured listener
	 * @param fileLog file where informative messages will be stored  
	 * @param fileErrorLog  file where error messages will be stored
	 */
	public ListenerLogConfiguration(String nameForLog, String fileLog, String fileErrorLog) {
		this.nameForLog = nameForLog;
		this.fileLog = fileLog;
		this.fileErrorLog = fileErrorLog;
	}
	
	/**
	 * Returns name of configured listener.
	 * @return name of configured listener
	 */
	public String getNameForLog() {
		return nameForLog;
	}

	/**
	 * Returns name of file to which informative messages will be stored
	 * @return name of file to which informative messages will be stored
	 */
	public String getFileLog() {
		return fileLog;
	}

	/**
	 * Returns name of file to which error messages will be stored
	 * @return name of file to which error messages will be stored
	 */
	public String getFileErrorLog() {
		return fileErrorLog;
	}
	
	/**
	 * Creates exception for given Throwable using the listener name and
	 * error log of this configuration.
	 * @param ex Throwable that is stored in PalioException log
	 * @return PalioException with log information
	 */
	public PalioException createException(Throwable ex) {
		return PalioException.putException(nameForLog, ex, fileErrorLog);
	}
}
