/*
 * Checked exception with no state beyond its serialization version id.
 */
package palio.modules.imager;

public class UnsupportedFormatException extends Exception
{
	private static final long serialVersionUID = 5933382618411698588L;
}
