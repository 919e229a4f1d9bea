// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix;

/**
 * Fault raised by the designer web services (palio.designer.*); a plain checked exception,
 * so the web-service stack sends its message as the SOAP fault.
 */
public class PalioServerException extends Exception {
	private static final long serialVersionUID = 1L;

	public PalioServerException(String message) {
		super(message);
	}
}
