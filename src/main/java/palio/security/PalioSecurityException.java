/*
 * Base for Palio exceptions raised by security checks, with or without a message.
 */
package palio.security;

import palio.PalioException;

public class PalioSecurityException extends PalioException {
    private static final long serialVersionUID = 6173747743047132286L;

    public PalioSecurityException() {
        super();
    }

    public PalioSecurityException(String message) {
        super(message);
    }    
}
