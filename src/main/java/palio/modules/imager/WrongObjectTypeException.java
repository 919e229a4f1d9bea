/*
 * Checked exception with no state beyond its serialization version id.
 */
package palio.modules.imager;

public class WrongObjectTypeException extends Exception
{
	private static final long serialVersionUID = 3702410360190513654L;
}
