/*
 * Moves one forum message between its fields and table f_messages through an SQLConnectable, and
 * lists a thread's active messages. save inserts under a new sequence ID when none is set,
 * otherwise it updates every column; retrieve fills all fields from one row. The signature flag is
 * stored as "Y" or "N" and turned back into a Boolean on each read. New messages start with status
 * "N", the only status getActiveMessages lists.
 */
package palio.modules.forum.dao;

import java.util.Date;
import java.util.LinkedList;

import palio.PalioException;
import palio.connectors.SQLConnectable;

/**
 * Message of a forum thread (table f_messages); a message is deleted by status 'D'.
 */
public class MessageDAO implements SimpleDAO {

    private Long id = null;
    private Long threadId = null;
    private Long userId = null;
    private String guest = null;
    private String guestEmail = null;
    private String IP = null;
    private String title = null;
    private String content = null;
    private Boolean signature = Boolean.FALSE;
    private Date date = null;
    private String status = "N";

    /**
     * The insert and both selects share these columns, so the order of values in save and the
     * indexes read in retrieve and getActiveMessages follow this order; changing it means changing
     * all of those.
     */
    private static final String COLUMNS = "mess_date, p_user_id, guest, guest_email, ip, title, content, signature";
    private static final String saveSQL = "INSERT INTO f_messages(id, f_threads_id, " + COLUMNS + ", status) values (?,?,?,?,?,?,?,?,?,?,?)";
    private static final String updateSQL = "UPDATE f_messages SET f_threads_id=?, mess_date=?, p_user_id=?, guest=?, guest_email=?, ip=?, title=?, content=?, signature=?, status=? WHERE id=?";
    private static final String retrieveSQL = "SELECT f_threads_id, " + COLUMNS + ", status FROM f_messages WHERE id=?";
    /**
     * The query ends open after mess_date: getActiveMessages appends the direction and then id,
     * which orders messages that have the same date.
     */
    private static final String retrieveManySQL = "SELECT id, " + COLUMNS + " FROM f_messages WHERE f_threads_id=? and status='N' ORDER BY mess_date ";

    @Override
    public void save(SQLConnectable connector) throws PalioException, DAOException {
        // A null signature is saved as "N", the same as false.
        String sign = signature != null && signature ? "Y" : "N";
        if (id == null) {
            id = connector.getSequence("f_messages_s");
            // Eleven values for eleven placeholders: the ID and the thread, then the COLUMNS
            // order, then the status.
            connector.write(saveSQL, new Object[] {id, threadId, date, userId, guest, guestEmail, IP, title, content, sign, status});
        } else {
            connector.write(updateSQL, new Object[] {threadId, date, userId, guest, guestEmail, IP, title, content, sign, status, id});
        }
    }

    @Override
    public void retrieve(SQLConnectable connector, Object id) throws PalioException, DAOException {
        Object[] data = connector.readLine(retrieveSQL, new Object[] {id});
        if (data == null) {
            throw new PalioException("No forum message " + id);
        }
        // Indexes follow retrieveSQL: thread ID at 0, COLUMNS at 1 to 8, status at 9. Any
        // signature other than "Y", null included, reads as false.
        this.id = (Long) id;
        threadId = (Long) data[0];
        date = (Date) data[1];
        userId = (Long) data[2];
        guest = (String) data[3];
        guestEmail = (String) data[4];
        IP = (String) data[5];
        title = (String) data[6];
        content = (String) data[7];
        signature = "Y".equals(data[8]);
        status = (String) data[9];
    }

    /**
     * Messages of a thread not deleted, rows {id, date, user id, guest, guest e-mail, IP, title, content, signature};
     * start counts from 1 (0 or null is the first), count null is all.
     */
    public static LinkedList getActiveMessages(SQLConnectable connector, Long threadId, Long start, Long count, Boolean revSort,
            Boolean showContent) throws PalioException {
        // A start below 1 or null becomes 1, so start 0 with count 10 asks for rows 1 to 10;
        // revSort true puts the latest dates first.
        LinkedList rows = connector.read(retrieveManySQL + (revSort != null && revSort ? "desc, id desc" : "asc, id asc"),
                new Object[] {threadId}, null, start == null || start < 1 ? 1L : start, count, (String) null);
        for (Object row : rows) {
            Object[] r = (Object[]) row;
            // The content is still read from the table; it is only blanked in each row unless
            // showContent is true.
            if (showContent == null || !showContent) {
                r[7] = null;
            }
            // Rows are changed in place, so callers get the signature as a Boolean at index 8.
            r[8] = "Y".equals(r[8]);
        }
        return rows;
    }

    public Long getId() {
        return id;
    }

    public Long getThreadId() {
        return threadId;
    }

    public void setThreadId(Long threadId) {
        this.threadId = threadId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getGuest() {
        return guest;
    }

    public void setGuest(String guest) {
        this.guest = guest;
    }

    public String getGuestEmail() {
        return guestEmail;
    }

    public void setGuestEmail(String guestEmail) {
        this.guestEmail = guestEmail;
    }

    public String getIP() {
        return IP;
    }

    public void setIP(String IP) {
        this.IP = IP;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Boolean getSignature() {
        return signature;
    }

    public void setSignature(Boolean signature) {
        this.signature = signature;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
