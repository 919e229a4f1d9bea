// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal;

/**
 * An element placed in a folder of the portal tree, with its code and name.
 */
public abstract class PalioTreeElement extends PalioElement<Long> {
	private static final long serialVersionUID = 1L;

	private final Long parentId;
	private final String code;
	private final String name;

	/**
	 * @param parentId	folder (P_TREE_TYPES); null for a folder at the root
	 */
	protected PalioTreeElement(Long id, Long parentId, String code, String name) {
		super(id);
		this.parentId = parentId;
		this.code = code;
		this.name = name;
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
}
