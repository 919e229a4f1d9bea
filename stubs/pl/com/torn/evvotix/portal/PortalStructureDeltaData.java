// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * The change between two versions of the portal's structure: the inherited maps hold the elements
 * created or changed, the deleted sets the keys of the elements deleted.
 */
public class PortalStructureDeltaData extends PortalStructureData {
	private static final long serialVersionUID = 1L;

	private long sinceVersion;
	private final Set<Long> deletedFolders = new TreeSet<Long>();
	private final Set<Long> deletedObjects = new TreeSet<Long>();
	private final Set<Long> deletedMimeTypes = new TreeSet<Long>();
	private final Set<Long> deletedMedia = new TreeSet<Long>();
	private final Set<Long> deletedPages = new TreeSet<Long>();
	private final Set<Long> deletedPrivs = new TreeSet<Long>();
	private final Set<String> deletedGlobalParams = new TreeSet<String>();
	private final Set<PalioPagePriv> deletedPagesPrivs = new HashSet<PalioPagePriv>();

	public PortalStructureDeltaData() {
		this(0, 0);
	}

	public PortalStructureDeltaData(long sinceVersion, long version) {
		super(version);
		this.sinceVersion = sinceVersion;
	}

	public void setSinceVersion(long sinceVersion) {
		this.sinceVersion = sinceVersion;
	}

	public Set<Long> getDeletedFolders() {
		return deletedFolders;
	}

	public Set<Long> getDeletedObjects() {
		return deletedObjects;
	}

	public Set<Long> getDeletedMimeTypes() {
		return deletedMimeTypes;
	}

	public Set<Long> getDeletedMedia() {
		return deletedMedia;
	}

	public Set<Long> getDeletedPages() {
		return deletedPages;
	}

	public Set<Long> getDeletedPrivs() {
		return deletedPrivs;
	}

	public Set<String> getDeletedGlobalParams() {
		return deletedGlobalParams;
	}

	public Set<PalioPagePriv> getDeletedPagesPrivs() {
		return deletedPagesPrivs;
	}

	/**
	 * With complete false, merges a later delta into this one: what it puts is no longer deleted,
	 * what it deletes is no longer put and is deleted.
	 */
	@Override
	public void importStructure(PortalStructureDeltaData delta, boolean complete) {
		if (!complete) {
			deletedFolders.removeAll(delta.getFolders().keySet());
			deletedObjects.removeAll(delta.getObjects().keySet());
			deletedMimeTypes.removeAll(delta.getMimeTypes().keySet());
			deletedMedia.removeAll(delta.getMedia().keySet());
			deletedPages.removeAll(delta.getPages().keySet());
			deletedPrivs.removeAll(delta.getPrivs().keySet());
			deletedGlobalParams.removeAll(delta.getGlobalParams().keySet());
			deletedPagesPrivs.removeAll(delta.getPagesPrivs());
		}
		super.importStructure(delta, complete);
		if (!complete) {
			deletedFolders.addAll(delta.getDeletedFolders());
			deletedObjects.addAll(delta.getDeletedObjects());
			deletedMimeTypes.addAll(delta.getDeletedMimeTypes());
			deletedMedia.addAll(delta.getDeletedMedia());
			deletedPages.addAll(delta.getDeletedPages());
			deletedPrivs.addAll(delta.getDeletedPrivs());
			deletedGlobalParams.addAll(delta.getDeletedGlobalParams());
			deletedPagesPrivs.addAll(delta.getDeletedPagesPrivs());
		}
	}
}
