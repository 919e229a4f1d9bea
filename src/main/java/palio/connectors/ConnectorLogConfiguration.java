/*
 * Immutable logging settings for a connector: message prefix, log names for normal and error
 * output, and read, write and execute trace flags. Connector.init builds one shared instance per
 * connector, and setDedicatedLogConfiguration lets a single thread use its own.
 */
package palio.connectors;

import palio.PalioException;

/**
 * Configuration for connector loggin.
 * @see {@link Connector#setDedicatedLogConfiguration(ConnectorLogConfiguration)}
 */
public class ConnectorLogConfiguration {
	
	private final String nameForLog;
	private final String fileLog;
	private final String fileErrorLog;
	private final boolean traceRead;
	private final boolean traceWrite;
	private final boolean traceExecute;

	public ConnectorLogConfiguration(final String nameForLog, 
			final String fileLog, final String fileErrorLog,
			final boolean traceRead, final boolean traceWrite, final boolean traceExecute) {
		this.nameForLog = nameForLog;
		this.fileLog = fileLog;
		this.fileErrorLog = fileErrorLog;
		this.traceRead = traceRead;
		this.traceWrite = traceWrite;
		this.traceExecute = traceExecute;
	}
	
	public String getNameForLog() {
		return nameForLog;
	}
	
	public String getFileLog() {
		return fileLog;
	}
	
	public String getFileErrorLog() {
		return fileErrorLog;
	}

	public boolean isTraceRead() {
		return traceRead;
	}

	public boolean isTraceWrite() {
		return traceWrite;
	}

	public boolean isTraceExecute() {
		return traceExecute;
	}
	
	public PalioException createException(Throwable ex) {
        // Wraps ex through PalioException.putException with this prefix and the error log name.
        return PalioException.putException(nameForLog, ex, fileErrorLog);
    }
	
}
