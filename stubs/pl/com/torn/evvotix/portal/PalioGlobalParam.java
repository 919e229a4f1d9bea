// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal;

/**
 * A global parameter (P_GLOBAL_PARAMS); its name is its key.
 */
public class PalioGlobalParam extends PalioElement<String> {
	private static final long serialVersionUID = 1L;

	private final String defaultValue;
	private final String value;
	private final String description;

	public PalioGlobalParam(String name, String defaultValue, String value, String description) {
		super(name);
		this.defaultValue = defaultValue;
		this.value = value;
		this.description = description;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}
}
