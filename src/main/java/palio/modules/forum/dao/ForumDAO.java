/*
 * Stores one forum's row from f_forums and its access levels from f_forums_privs, and moves them
 * to and from the database through an SQLConnectable. retrieve fills the fields from the forum row
 * and then lays the stored privilege levels over the map. save inserts, with a new id from the
 * f_forums_s sequence, when id is null, and updates otherwise; it then writes one statement per
 * privilege. The count and last-id queries read the current id, so retrieve or setId must come
 * first. Static helpers list active forums and manage moderators without needing a loaded
 * instance.
 */
package palio.modules.forum.dao;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import palio.PalioException;
import palio.connectors.SQLConnectable;

/**
 * Obiekt DAO dla forum.
 * 
 */
public class ForumDAO implements SimpleDAO {
	private Long id = null;
	private String name = null;
	private String description = null;
	private String status;
	private Long categoryId = null;
	private String categoryName = null;
	/**
	 * Maps a privilege name to its auth level. The constructor seeds it with every name in
	 * privNames, and setPrivilege only changes keys that are already present.
	 */
	private Map privileges;

	private final static String createSQL =
		"INSERT INTO f_forums(id, name, f_forum_cats_id, description, status) VALUES (?,?,?,?,?)";
	private final static String savePrivsSQL =
		"INSERT INTO f_forums_privs(f_forum_id, priv_name, auth_level) VALUES(?,?,?)";
	private final static String updateSQL =
		"UPDATE f_forums SET name=?, f_forum_cats_id=?,description=?, status=? WHERE id=?";
	private final static String updatePrivsSQL =
		"UPDATE f_forums_privs set auth_level=? where f_forum_id=? and priv_name=?";
	private final static String retrieveSQL =
		"select name, f_forum_cats_id, " +
		"(select name from f_forum_cats where id=f_forum_cats_id), " +
		"description, status from f_forums where id=?";
	private final static String retrievePrivsSQL =
		"select priv_name, auth_level from f_forums_privs where f_forum_id=?";
	private final static String threadCountSQL =
		"select count(id) from f_threads where f_forums_id=?";
	private final static String messageCountSQL =
		"select count(id) from f_messages where f_threads_id in (select id from f_threads where f_forums_id=?)";
	private final static String threadsSQL =
		"select max(id) from f_threads where f_forums_id=?";
	private final static String messagesSQL =
		"select max(id) from f_messages where f_threads_id in (select id from f_threads where f_forums_id=?)";
	/**
	 * Selects ten columns per forum: forum id, name and description; category id and name; counts
	 * of threads and messages with status 'N'; the highest such thread and message ids; and a
	 * constant -1 where the unread count sits, so this query has the same column layout as the
	 * logged-in variant. Only forums with status 'N' that join to a category are returned, ordered
	 * by category priority and then forum name.
	 */
	private final static String retrieveActiveSQL =
		"SELECT f.id, f.name, f.description, c.id, c.name, " +
		"(select count(id) from f_threads where f_forums_id=f.id and status='N')," +
		"(select count(id) from f_messages where status='N' and f_threads_id in "+
		"(select id from f_threads where f_forums_id=f.id))," +
		"(select max(id) from f_threads where f_forums_id=f.id and status='N')," +
		"(select max(id) from f_messages where  status='N' and f_threads_id in "+
		"(select id from f_threads where f_forums_id=f.id))," +
		"-1 " +
		"FROM f_forum_cats c, f_forums f " +
		"WHERE c.id = f.f_forum_cats_id AND f.status='N' order by c.priority, f.name";
	/**
	 * Same layout as retrieveActiveSQL, but the last column counts active messages with no row in
	 * f_read_mess for the user id bound to the single placeholder.
	 */
	private final static String retrieveActiveSQL_logged =
		"SELECT f.id, f.name, f.description, c.id, c.name, " +
		"(select count(id) from f_threads where f_forums_id=f.id and status='N')," +
		"(select count(id) from f_messages where  status='N' and f_threads_id in "+
		"(select id from f_threads where f_forums_id=f.id))," +
		"(select max(id) from f_threads where f_forums_id=f.id and status='N')," +
		"(select max(id) from f_messages where status='N' and f_threads_id in "+
		"(select id from f_threads where f_forums_id=f.id))," +
		"(select count(id) from f_messages where status='N' and f_threads_id in "+
		"(select id from f_threads where f_forums_id=f.id)" +
		" and id not in (select f_messages_id from f_read_mess where p_user_id=?))" +
		"FROM f_forum_cats c, f_forums f " +
		"WHERE c.id = f.f_forum_cats_id AND f.status='N' order by c.priority, f.name";
	private final static String addModeratorSQL =
		"INSERT INTO f_forums_moderators (f_forum_id, p_user_id) VALUES (?,?)";
	private final static String removeModeratorSQL =
		"DELETE FROM f_forums_moderators WHERE f_forum_id=? and p_user_id=?";
	private final static String getModeratorsSQL =
		"SELECT p_user_id FROM f_forums_moderators WHERE f_forum_id=?";

	/**
	 * Five privilege names, used as the keys of the privileges map and as priv_name values in
	 * f_forums_privs.
	 */
	public final static String privNames[] = {
		"VIEW_FORUM",
		"ADD_THREAD",
		"ADD_MESS",
		"EDIT_MESS",
		"DEL_MESS" };

	/**
	 * Values stored in the auth_level column; AUTH_ALL is the default for every privilege.
	 */
	public final static String AUTH_ALL = "A";
	public final static String AUTH_REG = "R";
	public final static String AUTH_MOD = "M";

	/**
	 * Because every privilege is seeded, saving a new forum inserts exactly five privilege rows
	 * unless the map was replaced through setPrivileges.
	 */
	public ForumDAO() {
		this.status = null;
		privileges = new HashMap();
		for (int i = 0; i < privNames.length; i++) {
			privileges.put(privNames[i], AUTH_ALL);
		}
	}

	public void save(SQLConnectable connector) throws DAOException, PalioException {
		// Captured before id is assigned below, so the same decision drives both the forum row and
		// the privilege statements.
		boolean isNew = (this.id == null);
		if (isNew) {
			id = connector.getSequence("f_forums_s");
			Object[] forumParams = { id, name, categoryId, description, status };
			connector.write(createSQL, forumParams);
		} else {
			// Parameters follow the updateSQL placeholders, with id last for the WHERE clause.
			Object[] forumParams = { name, categoryId, description, status, id };
			connector.write(updateSQL, forumParams);
		}

		// Writes one statement per map key: an INSERT per privilege for a new forum, otherwise an
		// UPDATE matched on forum id and privilege name.
		Iterator it = privileges.keySet().iterator();
		while (it.hasNext()) {
			String privName = (String) it.next();
			if (isNew) {
				Object[] privParams = { id, privName, privileges.get(privName)};
				connector.write(savePrivsSQL, privParams);
			} else {
				Object[] privParams = { privileges.get(privName), id, privName };
				connector.write(updatePrivsSQL, privParams);
			}
		}
	}

	public void retrieve(SQLConnectable connector, Object id) throws DAOException, PalioException {
		// Columns 0 to 4 follow retrieveSQL; the category name comes from its subquery.
		Object[] data = connector.readLine(retrieveSQL, new Object[] { id });

		// The cast requires the caller to pass a Long id.
		this.id = (Long) id;
		name = (String) data[0];
		categoryId = (Long) data[1];
		categoryName = (String) data[2];
		description = (String) data[3];
		status = (String) data[4];

		/*
		 * Czytanie danych o prawach dostepu. Kazdemu przywilejowi przypisujemy
		 * odpowiedni stan z bazy danych.
		 */
		LinkedList privsList = connector.read(retrievePrivsSQL, new Object[] { id });
		Object row[] = null;
		// Each stored row overwrites the map entry for its name; names without a stored row keep
		// their current value, which is AUTH_ALL after construction.
		for (Iterator it = privsList.iterator(); it.hasNext();) {
			row = (Object[]) it.next();
			privileges.put(row[0], row[1]);
		}
	}

	/**
	 * Pobiera liczbe WSZYSTKICH watkow.
	 * @return Long
	 * @throws PalioException
	 */
	public Long getThreadCount(SQLConnectable connector) throws PalioException {
		Object[] ret = connector.readLine(threadCountSQL, new Object[] { id });
		return (Long) ret[0];
	}

	/**
	 * Pobiera liczbe WSZYSTKICH wiadomosci w tym forum.
	 * @return Long
	 * @throws PalioException
	 */
	public Long getMessageCount(SQLConnectable connector) throws PalioException {
		Object[] ret = connector.readLine(messageCountSQL, new Object[] { id });
		return (Long) ret[0];
	}

	/**
	 * Pobiera id watku w forum, lub null jezeli takiego nie ma.
	 * @return Object
	 * @throws PalioException
	 */
	public Object getLastThread(SQLConnectable connector) throws PalioException {
		// max(id) gives a null value when the forum has no threads; the null row check returns
		// null too.
		Object[] ret = connector.readLine(threadsSQL, new Object[] { id });
		if(ret==null)
			return null;
		return ret[0];
	}

	/**
	 * Pobiera id wiadomosci w forum, lub null jezeli takiej nie ma.
	 * @return Object
	 * @throws PalioException
	 */
	public Object getLastMessage(SQLConnectable connector) throws PalioException {
		Object[] ret = connector.readLine(messagesSQL, new Object[] { id });

		if(ret==null)
			return null;
		return ret[0];
	}

	/**
	 * Zwraca wszystkie aktywne fora, jesli userID podany, liczy tez ilosc nieprzeczytanych wiadomosci
	 * @param connector
	 * @param userID identyfikator uzytkownika
	 * @return LinkedList
	 * @throws PalioException
	 */
	public static LinkedList getActiveForums(SQLConnectable connector, Long userID) throws PalioException {
		// A null userID picks the query with -1 in the unread column and no bind parameters. The
		// third array has one entry per selected column, naming "Long" for indexes 7 and 8, the
		// highest thread and message ids.
		if (userID == null) {
			return connector.read(
				retrieveActiveSQL,
				null,
				new Object[] {
					null, null, null, null, null, null, null, "Long", "Long", null });
		} else {
			return connector.read(
				retrieveActiveSQL_logged,
				new Object[] { userID },
				new Object[] {
					null, null, null, null, null, null, null, "Long", "Long", null });
		}
	}

	/**
	 * Static helpers that act directly on f_forums_moderators by forum and user id.
	 */
	public static void addModerator(SQLConnectable connector, Long forumId, Long userId) throws PalioException {
		connector.write(addModeratorSQL, new Object[] { forumId, userId });
	}

	public static void removeModerator(SQLConnectable connector, Long forumId, Long userId) throws PalioException {
		connector.write(removeModeratorSQL, new Object[] { forumId, userId });
	}

	public static LinkedList getModerators(SQLConnectable connector, Long forumId) throws PalioException {
		return connector.read(getModeratorsSQL, new Object[] { forumId });
	}

	public void setPrivilege(String privName, String authLevel) throws PalioException {
		// Only known privilege names are accepted; authLevel itself is stored as given.
		if (privileges.containsKey(privName)) {
			privileges.put(privName, authLevel);
		} else {
			throw new PalioException("Nieprawid\u0142owa nazwa przywileju");
		}
	}

	public Long getCategoryId() {
		return categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public void setCategoryId(Long i) {
		categoryId = i;
	}

	public void setDescription(String string) {
		description = string;
	}
	
	public void setName(String string) {
		name = string;
	}

	/**
	 * Returns the map in use, so changes to it are what save writes.
	 */
	public Map getPrivileges() {
		return privileges;
	}

	/**
	 * Replaces the whole map; save then writes one row per key of the new map.
	 */
	public void setPrivileges(Map map) {
		privileges = map;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String string) {
		status = string;
	}


	public Long getId() {
		return id;
	}

	/**
	 * Setting a non-null id makes save update instead of insert.
	 */
	public void setId(Long id) {
		this.id = id;
	}

}
