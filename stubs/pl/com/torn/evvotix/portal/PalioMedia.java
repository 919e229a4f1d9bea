// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal;

import java.util.Date;

/**
 * A media file (P_MEDIA).
 */
public class PalioMedia extends PalioTreeElement {
	private static final long serialVersionUID = 1L;

	private final String description;
	private final Long mimeTypeId;
	private final String fileName;
	private final Date lastUpdated;
	private final Long docSize;
	private final boolean noChecksum;
	private final byte[] content;

	/**
	 * @param parentId	folder
	 * @param content	the file's bytes; null if not loaded
	 */
	public PalioMedia(Long id, Long parentId, String code, String name, String description, Long mimeTypeId,
			String fileName, Date lastUpdated, Long docSize, boolean noChecksum, byte[] content) {
		super(id, parentId, code, name);
		this.description = description;
		this.mimeTypeId = mimeTypeId;
		this.fileName = fileName;
		this.lastUpdated = lastUpdated;
		this.docSize = docSize;
		this.noChecksum = noChecksum;
		this.content = content;
	}

	public String getDescription() {
		return description;
	}

	public Long getMimeTypeId() {
		return mimeTypeId;
	}

	public String getFileName() {
		return fileName;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public Long getDocSize() {
		return docSize;
	}

	public boolean isNoChecksum() {
		return noChecksum;
	}

	/** @return the file's bytes; null if not loaded */
	public byte[] getContent() {
		return content;
	}
}
