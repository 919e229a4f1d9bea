// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.stream;

import java.io.PrintStream;

/**
 * Installs itself as System.out; what a thread prints there between {@link #makeSilent()} and
 * {@link #makeVerbose()} is dropped, what other threads print goes on to the former System.out.
 */
public class SystemOutputSilenceDispatcher {
	private final SilenceDispatchingStream stream;

	public SystemOutputSilenceDispatcher() {
		stream = new SilenceDispatchingStream(System.out);
		System.setOut(new PrintStream(stream, true));
	}

	/** Drops what the current thread prints to System.out from now on. */
	public void makeSilent() {
		stream.setSilent(true);
	}

	/** Lets what the current thread prints to System.out through again. */
	public void makeVerbose() {
		stream.setSilent(false);
	}
}
