// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal;

/**
 * A folder of the portal tree (P_TREE_TYPES).
 */
public class PalioFolder extends PalioElement<Long> {
	private static final long serialVersionUID = 1L;

	private final Long parentId;
	private final String code;
	private final String name;
	private final String description;

	/**
	 * @param parentId	null for a folder at the root
	 */
	public PalioFolder(Long id, Long parentId, String code, String name, String description) {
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
