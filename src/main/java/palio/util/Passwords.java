/*
 * Hashes passwords with the instance's message digest and compares the result against a stored
 * hash. It also composes a display name from first and last names.
 */
package palio.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import palio.Instance;

import torn.omea.utils.JavaUtils;

public class Passwords {

	public static boolean testPassword(final byte[] current, final String test, final Instance instance) {
		return JavaUtils.comparePasswords(current, maskPassword(test, instance));
	}

    /**
     * A null or empty password gives null rather than a hash. getBytes uses the platform default
     * charset, so the hash depends on it.
     */
    public static byte[] maskPassword(final String password, final Instance instance) {
	    if ((password == null) || (password.length() == 0)) {
		    return null;
	    }
	    return instance.getMessageDigest().digest(password.getBytes());
	}

    /**
     * Each name is checked with comparePasswords against null. If both match, the result is null;
     * if one matches, the other is returned alone; otherwise the two are joined by a space.
     */
    public static String userName(final String firstName, final String lastName) {
        return JavaUtils.comparePasswords(firstName, null) ? JavaUtils.comparePasswords(lastName, null) ? null : lastName
                :
                (JavaUtils.comparePasswords(lastName, null) ? firstName : (firstName + ' ' + lastName));
    }

    public static void main(final String[] args) throws NoSuchAlgorithmException {
        final byte[] digest = MessageDigest.getInstance("MD5").digest("demo-81de".getBytes());
        for (final byte b : digest) {
            // Integer.toHexString prints bytes below 0x10 as a single digit, so the output can be
            // shorter than 32 characters.
            System.out.print(Integer.toHexString(b & 0xFF));
        }
    }
}
