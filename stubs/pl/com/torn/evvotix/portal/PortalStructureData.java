// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The portal's structure (everything but object sources and media bytes) at a version, by element key.
 */
public class PortalStructureData implements Serializable {
	private static final long serialVersionUID = 1L;

	private long version;
	private final Map<Long, PalioFolder> folders = new TreeMap<Long, PalioFolder>();
	private final Map<Long, PalioObject> objects = new TreeMap<Long, PalioObject>();
	private final Map<Long, PalioMimeType> mimeTypes = new TreeMap<Long, PalioMimeType>();
	private final Map<Long, PalioMedia> media = new TreeMap<Long, PalioMedia>();
	private final Map<Long, PalioPage> pages = new TreeMap<Long, PalioPage>();
	private final Map<Long, PalioPriv> privs = new TreeMap<Long, PalioPriv>();
	private final Map<String, PalioGlobalParam> globalParams = new TreeMap<String, PalioGlobalParam>();
	private final Set<PalioPagePriv> pagesPrivs = new HashSet<PalioPagePriv>();

	public PortalStructureData(long version) {
		this.version = version;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public Map<Long, PalioFolder> getFolders() {
		return folders;
	}

	public Map<Long, PalioObject> getObjects() {
		return objects;
	}

	public Map<Long, PalioMimeType> getMimeTypes() {
		return mimeTypes;
	}

	public Map<Long, PalioMedia> getMedia() {
		return media;
	}

	public Map<Long, PalioPage> getPages() {
		return pages;
	}

	public Map<Long, PalioPriv> getPrivs() {
		return privs;
	}

	public Map<String, PalioGlobalParam> getGlobalParams() {
		return globalParams;
	}

	public Set<PalioPagePriv> getPagesPrivs() {
		return pagesPrivs;
	}

	/**
	 * Applies a delta: its created and changed elements are put in, its deleted ones taken out, and
	 * the delta's version becomes this structure's.
	 *
	 * @param complete	whether this structure is the whole portal; if not, it is a delta itself and
	 * 					records the deletions too (see {@link PortalStructureDeltaData})
	 */
	public void importStructure(PortalStructureDeltaData delta, boolean complete) {
		apply(folders, delta.getFolders(), delta.getDeletedFolders());
		apply(objects, delta.getObjects(), delta.getDeletedObjects());
		apply(mimeTypes, delta.getMimeTypes(), delta.getDeletedMimeTypes());
		apply(media, delta.getMedia(), delta.getDeletedMedia());
		apply(pages, delta.getPages(), delta.getDeletedPages());
		apply(privs, delta.getPrivs(), delta.getDeletedPrivs());
		apply(globalParams, delta.getGlobalParams(), delta.getDeletedGlobalParams());
		pagesPrivs.addAll(delta.getPagesPrivs());
		pagesPrivs.removeAll(delta.getDeletedPagesPrivs());
		version = delta.getVersion();
	}

	private static <K, E> void apply(Map<K, E> elements, Map<K, E> put, Set<K> deleted) {
		elements.putAll(put);
		elements.keySet().removeAll(deleted);
	}
}
