/*
 * Replaces System.out with a stream that, per thread, sends console output either to the writer of
 * the current Instance or to the previous standard output. The constructor installs the
 * dispatcher, and startRedirection and stopRedirection keep a nesting counter for the calling
 * thread only. Every print, println, append, format, printf, write, flush, checkError and close
 * override asks getRedirection first and falls back to the wrapped stream when it returns null, so
 * other threads keep printing to the real console.
 */
package palio.compiler.groovy;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;

import palio.Current;
import palio.Instance;

public class SystemOutputDispatcher extends PrintStream {

	/**
	 * Wraps whatever System.out is at construction time, so a second instance would wrap the first
	 * one, and then makes itself the global System.out.
	 */
	public SystemOutputDispatcher() {
		super(System.out);
		System.setOut(this);
	}

	/**
	 * Holds the redirection depth of each thread; null means the thread never started redirecting
	 * and is treated like zero.
	 */
	private final ThreadLocal<Integer> redirect = new ThreadLocal<Integer>();

	/**
	 * Increments rather than sets a flag so that calls can nest: two starts give 2, one stop
	 * leaves 1 and output is still redirected, and a second stop brings it to 0.
	 */
	public void startRedirection() {
		Integer counter = redirect.get();
		redirect.set(counter != null ? counter + 1 : 1);
	}

	/**
	 * Must follow a startRedirection on the same thread, because the value read here is unboxed
	 * and would be null otherwise.
	 */
	public void stopRedirection() {
		redirect.set(redirect.get() - 1);
	}
	
	/**
	 * Returns the target for the calling thread, or null when its counter is absent or not
	 * positive, when there is no current Instance, or when that Instance has no writer; in all of
	 * these cases callers use the wrapped stream.
	 */
	private PrintWriter getRedirection() {
		Integer counter = redirect.get();
		if (counter == null || counter <= 0)
			return null;
		// Looked up on every call rather than cached, so a change of current Instance or writer
		// takes effect on the next print.
		Current current = Instance.getCurrent();
		return current != null ? current.getWriter() : null; 
	}

	@Override
	public PrintStream append(char c) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.append(c);
		else super.append(c);
		return this;
	}

	@Override
	public PrintStream append(CharSequence csq, int start, int end) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.append(csq, start, end);
		else super.append(csq, start, end);
		return this;
	}

	/**
	 * The fallback uses print instead of append; print writes String.valueOf(csq), so a null
	 * sequence still prints the text null.
	 */
	@Override
	public PrintStream append(CharSequence csq) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.append(csq);
		else super.print(csq);
		return this;
	}

	@Override
	public PrintStream format(Locale l, String format, Object... args) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.format(l, format, args);
		else super.format(l, format, args);
		return this;
	}

	@Override
	public PrintStream format(String format, Object... args) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.format(format, args);
		else super.format(format, args);
		return this;
	}

	@Override
	public PrintStream printf(Locale l, String format, Object... args) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.printf(l, format, args);
		else super.printf(l, format, args);
		return this;
	}

	@Override
	public PrintStream printf(String format, Object... args) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.printf(format, args);
		else super.printf(format, args);
		return this;
	}

	@Override
	public void println(Object x) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.println(x);
		else super.println(x);
	}

	@Override
	public void println(String x) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.println(x);
		else super.println(x);
	}

	@Override
	public void println(char[] x) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.println(x);
		else super.println(x);
	}

	@Override
	public void println(double x) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.println(x);
		else super.println(x);
	}

	@Override
	public void println(float x) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.println(x);
		else super.println(x);
	}

	@Override
	public void println(long x) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.println(x);
		else super.println(x);
	}

	@Override
	public void println(int x) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.println(x);
		else super.println(x);
	}

	@Override
	public void println(char x) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.println(x);
		else super.println(x);
	}

	@Override
	public void println(boolean x) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.println(x);
		else super.println(x);
	}

	@Override
	public void println() {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.println();
		else super.println();
	}

	@Override
	public void print(Object obj) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.print(obj);
		else super.print(obj);
	}

	@Override
	public void print(String s) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.print(s);
		else super.print(s);
	}

	@Override
	public void print(char[] s) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.print(s);
		else super.print(s);
	}

	@Override
	public void print(double d) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.print(d);
		else super.print(d);
	}

	@Override
	public void print(float f) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.print(f);
		else super.print(f);
	}

	@Override
	public void print(long l) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.print(l);
		else super.print(l);
	}

	@Override
	public void print(int i) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.print(i);
		else super.print(i);
	}

	@Override
	public void print(char c) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.print(c);
		else super.print(c);
	}

	@Override
	public void print(boolean b) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.print(b);
		else super.print(b);
	}

	/**
	 * While redirecting, this reports the error state of the current writer and not that of the
	 * wrapped stream.
	 */
	@Override
	public boolean checkError() {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			return redirection.checkError();
		return super.checkError();
	}

	/**
	 * While redirecting, this closes the current Instance writer and leaves the wrapped stream
	 * open; otherwise it closes the wrapped stream itself.
	 */
	@Override
	public void close() {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.close();
		else super.close();
	}

	@Override
	public void flush() {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.flush();
		else super.flush();
	}

	/**
	 * Redirected bytes are decoded into a String with the platform default charset before reaching
	 * the writer, so a multibyte character split across two calls is decoded in pieces.
	 */
	@Override
	public void write(byte[] buf, int off, int len) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.write(new String(buf, off, len));
		else super.write(buf, off, len);
	}

	/**
	 * PrintWriter.write(int) writes a character with that code, so a redirected byte value becomes
	 * one char rather than a raw byte.
	 */
	@Override
	public void write(int b) {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.write(b);
		else super.write(b);
	}

	/**
	 * Decodes the whole array with the platform default charset when redirecting; only the
	 * fallback path can throw the declared IOException.
	 */
	@Override
	public void write(byte[] b) throws IOException {
		PrintWriter redirection = getRedirection();
		if (redirection != null)
			redirection.write(new String(b));
		else super.write(b);
	}
	
}
