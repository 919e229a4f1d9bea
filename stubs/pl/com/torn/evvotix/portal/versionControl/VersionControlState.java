// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal.versionControl;

import java.io.Serializable;
import java.util.Map;

/**
 * The edition states of the portal's elements, by kind and key, for the designers.
 */
public class VersionControlState implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<Long, ObjectEditionState> types;
	private final Map<Long, ObjectEditionState> objects;
	private final Map<Long, ObjectEditionState> pages;
	private final Map<Long, ObjectEditionState> privs;

	/**
	 * @param types		of folders
	 */
	public VersionControlState(Map<Long, ObjectEditionState> types, Map<Long, ObjectEditionState> objects,
			Map<Long, ObjectEditionState> pages, Map<Long, ObjectEditionState> privs) {
		this.types = types;
		this.objects = objects;
		this.pages = pages;
		this.privs = privs;
	}
}
