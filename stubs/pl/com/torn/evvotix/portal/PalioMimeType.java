// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal;

/**
 * A MIME type (P_MIME_TYPES).
 */
public class PalioMimeType extends PalioElement<Long> {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String value;

	public PalioMimeType(Long id, String name, String value) {
		super(id);
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
