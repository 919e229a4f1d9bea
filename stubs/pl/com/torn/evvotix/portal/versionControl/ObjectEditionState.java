// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal.versionControl;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Who edits an element now (login and when last seen) and who saved it last since its last revision.
 */
public class ObjectEditionState implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, Date> editors = new TreeMap<String, Date>();
	/** whether the element was saved since its last revision */
	private boolean saved;
	private String lastSaveUser;
	private Date lastSaveDate;

	public ObjectEditionState() {
	}

	/** Marks the element as saved by a user, not yet revisioned. */
	public synchronized void save(String login, Date when) {
		saved = true;
		lastSaveUser = login;
		lastSaveDate = when;
	}

	/** @return who saved the element since its last revision; null if nobody */
	public synchronized String getLastSaveUser() {
		return lastSaveUser;
	}

	/**
	 * Records that a user edits the element now.
	 *
	 * @return true if the user was not among its editors yet
	 */
	public synchronized boolean addEditor(String login, Date now) {
		return editors.put(login, now) == null;
	}

	/** @return true if the user was among the element's editors */
	public synchronized boolean removeEditor(String login) {
		return editors.remove(login) != null;
	}

	/**
	 * Drops the editors last seen before a time.
	 *
	 * @return true if any was dropped
	 */
	public synchronized boolean compact(Date deadBefore) {
		boolean changed = false;
		for (Iterator<Date> it = editors.values().iterator(); it.hasNext(); ) {
			if (it.next().before(deadBefore)) {
				it.remove();
				changed = true;
			}
		}
		return changed;
	}

	/** @return whether the state is still worth keeping: an editor seen since the time, or a save not revisioned */
	public synchronized boolean isLive(Date deadBefore) {
		if (saved)
			return true;
		for (Date seen : editors.values())
			if (!seen.before(deadBefore))
				return true;
		return false;
	}

	/** A revision of the element was made: it is no longer saved since one. */
	public synchronized void revision() {
		saved = false;
		lastSaveUser = null;
		lastSaveDate = null;
	}

	public synchronized ObjectEditionState copy() {
		ObjectEditionState copy = new ObjectEditionState();
		for (Map.Entry<String, Date> editor : editors.entrySet())
			copy.editors.put(editor.getKey(), new Date(editor.getValue().getTime()));
		copy.saved = saved;
		copy.lastSaveUser = lastSaveUser;
		copy.lastSaveDate = lastSaveDate != null ? new Date(lastSaveDate.getTime()) : null;
		return copy;
	}
}
