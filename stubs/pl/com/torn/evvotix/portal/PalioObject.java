// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal;

import java.util.Date;

/**
 * A portal object (P_OBJECTS).
 */
public class PalioObject extends PalioTreeElement {
	private static final long serialVersionUID = 1L;

	private final String description;
	private final boolean compression;
	private final Long typeId;
	private final String content;
	private final Long compatible;
	private final Date created;
	private final Date lastUpdated;

	/**
	 * @param parentId	folder
	 * @param content	the source (TAG); null if not loaded
	 */
	public PalioObject(Long id, Long parentId, String code, String name, String description, boolean compression,
			Long typeId, String content, Long compatible, Date created, Date lastUpdated) {
		super(id, parentId, code, name);
		this.description = description;
		this.compression = compression;
		this.typeId = typeId;
		this.content = content;
		this.compatible = compatible;
		this.created = created;
		this.lastUpdated = lastUpdated;
	}

	public String getDescription() {
		return description;
	}

	public boolean isCompression() {
		return compression;
	}

	public Long getTypeId() {
		return typeId;
	}

	/** @return the source (TAG); null if not loaded */
	public String getContent() {
		return content;
	}

	public Long getCompatible() {
		return compatible;
	}

	public Date getCreated() {
		return created;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}
}
