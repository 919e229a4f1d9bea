/*
 * Persists one forum thread row in f_threads through an SQLConnectable and runs read-only counts
 * over that thread's f_messages rows. save chooses between insert and update by whether id is
 * still null, and on insert takes a new id from the f_threads_s sequence; retrieve fills the
 * fields from one row by id. The static getActiveThreads returns a page of a forum's threads,
 * adding an unread count when a user id is given, and touch bumps the view counter without loading
 * an object. Each SQL string and its parameter array must keep the same column order.
 */
package palio.modules.forum.dao;

import java.util.LinkedList;

import palio.Constants;
import palio.PalioException;
import palio.connectors.SQLConnectable;

public class ThreadDAO implements SimpleDAO {

    @Override
    public void save (SQLConnectable connector) throws PalioException, DAOException {
        Object[] params;
        // A null id means the object has never been stored. The insert leaves the new id in the
        // field, so a second save on the same object runs the update instead.
        if (id == null) {//insert
            id = connector.getSequence("f_threads_s");
            // The order matches the column list of saveSQL. If never set, views stays zero and
            // status stays "N".
            params = new Object [] {id, name,guest, type, status, userId, forumId, views};
            connector.write(saveSQL, params);
        } else {
            // The id goes last because it binds the WHERE placeholder of updateSQL.
            params = new Object [] {name,guest, type, status, userId, forumId, views, id};
            connector.write(updateSQL, params);
        }
    }

    @Override
    public void retrieve (SQLConnectable connector,  Object id) throws PalioException, DAOException {
        // The indexes follow the select order of retrieveSQL: name, guest, type, status,
        // p_user_id, f_forums_id, views. The id argument must be a Long, because the next line
        // casts it.
        Object[] data = connector.readLine(retrieveSQL, new Object[]{id});
        this.id = (Long)id;
        this.name = (String)data[0];
        this.guest = (String)data[1];
        this.type = (Long)data[2];
        this.status = (String)data[3];
        this.userId = (Long)data[4];
        this.forumId = (Long)data[5];
        this.views = (Long)data[6];
    }
    
    /**
     * Both queries list only threads with status 'N' in the forum, ordered by type and then by
     * newest message id. The ninth column is -1 for an anonymous call. For a user it is the number
     * of 'N' messages that have no f_read_mess row for that user. The type array marks index 7
     * (the max message id) as "Long". count must not be null, since intValue is called on it.
     */
    public static LinkedList getActiveThreads (SQLConnectable connector, Long forumId, Long start, Long count, Long userID) throws PalioException{
        if (userID == null) { 
            return connector.read(retrieveManySQL, new Object[]{forumId}, 
                                  new Object[]{null, null, null, null, null, null, null, "Long", null}, 
                                  start, new Integer(count.intValue()), "RW");              
        } else {
            // userID binds first because the unread subquery's placeholder comes before the forum
            // placeholder in the SQL text.
            return connector.read(retrieveManySQL_logged, new Object[]{userID, forumId}, 
                                  new Object[]{null, null, null, null, null, null, null, "Long", null}, 
                                  start, new Integer(count.intValue()), "RW");
        } 
    }
    
    /**
     * Counts only the status 'N' messages of this thread, so id must be set first by save,
     * retrieve or setId.
     */
    public Long getMessageCount (SQLConnectable connector) throws PalioException {
        Object[] ret = connector.readLine(messageCountSQL, new Object[]{id});
        return (Long)ret[0];
    }
    
    /**
     * Returns null when no row comes back. With no matching messages, max yields a null column, so
     * ret[0] can be null as well.
     */
    public Object getLastMessage (SQLConnectable connector) throws PalioException {
        Object[] ret = connector.readLine(lastMessageSQL, new Object[]{id});
        if (ret == null) return null;
        return ret[0];
    }
    
    /**
     * Increments views in the database in one statement. A loaded ThreadDAO keeps its old views
     * value.
     */
    public static void touch (SQLConnectable connector, Long id) throws PalioException {
        connector.write(touchSQL, new Object[]{id});
    }

    private Long id = null;
    private String name = null;
    private String guest = null;
    /**
     * "N" is the status that all the listing and counting queries filter on, so a new thread is
     * visible by default.
     */
    private String status = "N";
    private Long  userId = null;
    private Long  forumId = null;
    private Long  views = Constants.LONG_ZERO;
    private Long  type  = null;
    
       
    private static final String saveSQL         = "INSERT INTO f_threads(id, name, guest, type, status, p_user_id, f_forums_id,views) values (?,?,?,?,?,?,?,?)";
    private static final String updateSQL       = "UPDATE f_threads SET name=?, guest=?, type=?, status=?, p_user_id=?, f_forums_id=?, views=? WHERE id=?";
    private static final String retrieveSQL     = "SELECT name, guest, type, status, p_user_id, f_forums_id,views FROM f_threads WHERE id=?"; 
    /**
     * The mid alias feeds the ORDER BY. The trailing -1 keeps the column count equal to the
     * logged-in query, so callers read the same row shape.
     */
    private static final String retrieveManySQL= "SELECT f.id, f.name, f.type, f.p_user_id, f.guest, f.views, (SELECT count(id) FROM f_messages WHERE f_threads_id=f.id and status='N'),(SELECT max(id) FROM f_messages WHERE f_threads_id = f.id and status='N') as mid,-1  FROM f_threads f WHERE f_forums_id=? and f.status='N' ORDER BY f.type, mid desc";
    private static final String retrieveManySQL_logged = "SELECT f.id, f.name, f.type, f.p_user_id, f.guest, f.views, (SELECT count(id) FROM f_messages WHERE f_threads_id=f.id and status='N'),(SELECT max(id) FROM f_messages WHERE f_threads_id = f.id and status='N') as mid,(SELECT count(id) FROM f_messages WHERE f_threads_id=f.id and status='N' AND id NOT IN (SELECT f_messages_id FROM f_read_mess where p_user_id=?))  FROM f_threads f WHERE f_forums_id=? and f.status='N' ORDER BY f.type, mid desc";

    private static final String touchSQL        = "update f_threads set views = views+1 where id=?";
    private static final String messageCountSQL = "SELECT count(id) FROM f_messages WHERE f_threads_id=? and status='N'";
    private static final String lastMessageSQL  = "SELECT max(id) FROM f_messages WHERE f_threads_id=? and status='N'";

    /**
     * @return the views
     */
    public Long getViews() {
        return views;
    }

    /**
     * @param views the views to set
     */
    public void setViews(Long views) {
        this.views = views;
    }

    /**
     * @return the guest
     */
    public String getGuest() {
        return guest;
    }

    /**
     * @param guest the guest to set
     */
    public void setGuest(String guest) {
        this.guest = guest;
    }


    /**
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the type
     */
    public Long getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(Long type) {
        this.type = type;
    }

    /**
     * @return the userId
     */
    public Long getUserId() {
        return userId;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * @return the forumId
     */
    public Long getForumId() {
        return forumId;
    }

    /**
     * @param forumId the forumId to set
     */
    public void setForumId(Long forumId) {
        this.forumId = forumId;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    

}
