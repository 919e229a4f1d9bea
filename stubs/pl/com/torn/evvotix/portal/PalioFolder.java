// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal;

/**
 * A folder of the portal tree (P_TREE_TYPES).
 */
public class PalioFolder extends PalioTreeElement {
	private static final long serialVersionUID = 1L;

	private final String description;

	/**
	 * @param parentId	null for a folder at the root
	 */
	public PalioFolder(Long id, Long parentId, String code, String name, String description) {
		super(id, parentId, code, name);
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
