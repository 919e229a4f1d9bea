// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal;

import java.util.Date;

/**
 * A page (P_PAGES).
 */
public class PalioPage extends PalioTreeElement {
	private static final long serialVersionUID = 1L;

	private final Long bodyId;
	private final Long headerId;
	private final Long mimeTypeId;
	private final boolean protection;
	private final boolean noChecksum;
	private final boolean binary;
	private final boolean requireUniqueId;
	private final boolean langCategoryCode;
	private final Date created;
	private final Date lastUpdated;

	/**
	 * @param parentId	folder
	 * @param bodyId	object of the body
	 * @param headerId	object of the header
	 */
	public PalioPage(Long id, Long parentId, String code, String name, Long bodyId, Long headerId, Long mimeTypeId,
			boolean protection, boolean noChecksum, boolean binary, boolean requireUniqueId, boolean langCategoryCode,
			Date created, Date lastUpdated) {
		super(id, parentId, code, name);
		this.bodyId = bodyId;
		this.headerId = headerId;
		this.mimeTypeId = mimeTypeId;
		this.protection = protection;
		this.noChecksum = noChecksum;
		this.binary = binary;
		this.requireUniqueId = requireUniqueId;
		this.langCategoryCode = langCategoryCode;
		this.created = created;
		this.lastUpdated = lastUpdated;
	}

	public Long getBodyId() {
		return bodyId;
	}

	public Long getHeaderId() {
		return headerId;
	}

	public Long getMimeTypeId() {
		return mimeTypeId;
	}

	public boolean isProtection() {
		return protection;
	}

	public boolean isNoChecksum() {
		return noChecksum;
	}

	public boolean isBinary() {
		return binary;
	}

	public boolean isRequireUniqueId() {
		return requireUniqueId;
	}

	public boolean isLangCategoryCode() {
		return langCategoryCode;
	}

	public Date getCreated() {
		return created;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}
}
