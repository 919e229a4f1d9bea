// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

public class CallParts
{
	/** Serialized, it stays equal to itself. */
	private enum Part
	{
		CONFIRMATION
	}

	/** "Done" / "go on", said by either side of a call. */
	public static final Object CONFIRMATION = Part.CONFIRMATION;
}
