// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes on to a target stream, except those written by threads that are silent.
 */
class SilenceDispatchingStream extends OutputStream {
	private final OutputStream target;
	private final ThreadLocal<Boolean> silent = new ThreadLocal<Boolean>();

	SilenceDispatchingStream(OutputStream target) {
		this.target = target;
	}

	void setSilent(boolean silent) {
		if (silent)
			this.silent.set(Boolean.TRUE);
		else
			this.silent.remove();
	}

	private boolean isSilent() {
		return silent.get() != null;
	}

	@Override
	public void write(int b) throws IOException {
		if (!isSilent())
			target.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (!isSilent())
			target.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		if (!isSilent())
			target.flush();
	}
}
