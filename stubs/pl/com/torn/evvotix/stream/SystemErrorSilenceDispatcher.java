// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.stream;

import java.io.PrintStream;

/**
 * Installs itself as System.err; what a thread prints there between {@link #makeSilent()} and
 * {@link #makeVerbose()} is dropped, what other threads print goes on to the former System.err.
 */
public class SystemErrorSilenceDispatcher {
	private final SilenceDispatchingStream stream;

	public SystemErrorSilenceDispatcher() {
		stream = new SilenceDispatchingStream(System.err);
		System.setErr(new PrintStream(stream, true));
	}

	/** Drops what the current thread prints to System.err from now on. */
	public void makeSilent() {
		stream.setSilent(true);
	}

	/** Lets what the current thread prints to System.err through again. */
	public void makeVerbose() {
		stream.setSilent(false);
	}
}
