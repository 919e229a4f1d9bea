/*
 * Exception for user-security failures, built either from a message or by wrapping another
 * exception.
 */
package palio.modules.usersecurity;

import palio.PalioException;

public class UserSecurityException extends PalioException {

	private static final long serialVersionUID = -2026755192260361235L;

	public UserSecurityException(String message) {
		super(message);
	}

	public UserSecurityException(Exception e) {
		super(e);
	}

}
