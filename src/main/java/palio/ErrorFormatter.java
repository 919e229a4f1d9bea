/*
 * Writes error reports to a PrintWriter as HTML fragments. Each report is a bold header holding
 * the current timestamp and the message, then an optional detail, then a closing break tag. The
 * detail is either a stack trace with a break tag after each line, or the non-throwable value in
 * parentheses.
 */
package palio;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public abstract class ErrorFormatter {

	public static final ErrorFormatter HTML_STYLE = new ErrorFormatter() {
		@Override
		public void writeError(PrintWriter out, String message, Object exception) throws IOException {
			out.println("<br/><b>");
			out.print("ERROR - ");
			out.print(Utils.timeStampFormat2.format(new Date()));
			out.print(" : ");
			out.print(message);
			out.print("</b><br/>");
			out.println();
			// A Throwable gets its full stack trace, any other non-null object is printed through
			// its string form, and null adds no detail at all.
			if (exception != null) {
				if (exception instanceof Throwable) {
					ErrorFormatter.printStackTrace(out, (Throwable) exception);
				} else {
					out.print(" (");
					out.print(exception);
					out.print(")");
				}
			}
			out.println("<br/>");
		}
	};

	public abstract void writeError(PrintWriter out, String message, Object exception) throws IOException;

	public static void printStackTrace (PrintWriter out, Throwable tt) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		tt.printStackTrace(pw);
		pw.close();
		String trace = sw.getBuffer().toString();
		int n = 0;
		int index;
		// Cuts the trace at each newline and adds <br/> after every piece, so "a\nb" becomes
		// a<br/>b<br/>. The text after the last newline is printed after the loop.
		while ((index = trace.indexOf('\n', n)) != -1) {
			out.print(trace.substring(n, index));
			out.print("<br/>");
			n = index + 1;
		}
		out.print(trace.substring(n));
		out.print("<br/>");
	}

}
