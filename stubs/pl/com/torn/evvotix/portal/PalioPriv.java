// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal;

/**
 * A privilege (P_PRIVS).
 */
public class PalioPriv extends PalioElement<Long> {
	private static final long serialVersionUID = 1L;

	private final Long parentId;
	private final String code;
	private final String name;
	private final String description;

	/**
	 * @param parentId	folder
	 */
	public PalioPriv(Long id, Long parentId, String code, String name, String description) {
		super(id);
		this.parentId = parentId;
		this.code = code;
		this.name = name;
		this.description = description;
	}

	public Long getParentId() {
		return parentId;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
