/*
 * Checked error of the PDF module; the three-argument form builds the message "Type: T ::::Name:
 * N:::: Message: M".
 */
package palio.modules.pdf;

public class PDFException extends Exception {
	
	private static final long serialVersionUID = 4863811689589425308L;

	public PDFException() {
		super();
	}
	
	public PDFException(String message) {
		super(message);
	}
	
	public PDFException(String message, String formType, String formName) {
		super("Type: " + formType + " ::::Name: " + formName + ":::: " + "Message: " + message);
	}
}
