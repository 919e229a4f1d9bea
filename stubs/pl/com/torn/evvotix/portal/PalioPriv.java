// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal;

/**
 * A privilege (P_PRIVS).
 */
public class PalioPriv extends PalioTreeElement {
	private static final long serialVersionUID = 1L;

	private final String description;

	/**
	 * @param parentId	folder
	 */
	public PalioPriv(Long id, Long parentId, String code, String name, String description) {
		super(id, parentId, code, name);
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
