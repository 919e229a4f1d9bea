package palio.pelements;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import palio.Instance;
import palio.PalioException;
import palio.cluster.Cluster;
import palio.connectors.PalioConnectable;
import palio.util.Passwords;

/**
 * Local representation of a Palio user. Users are used for logins and for creating sessions.
 * <p>
 * Changes made through this class are stored by the Palio connector and, when a cluster is present, sent to the other
 * nodes.
 */
public class PUser extends Authorization implements java.io.Serializable, PIndexedElement {

    private static final long serialVersionUID = 8433256937101135498L;

    /**
     * Database ID of user.
     */
    private Long ID;

    /**
     * Users name.
     */
    private String userName;

    /**
     * Users created date
     */
    private java.util.Date createdDate;

    /**
     * Date when user expires.
     */
    private java.util.Date expireDate;

    /**
     * Date of user's last login
     */
    private java.util.Date lastLogin;

    /**
     * Date of user's last wrong login
     */
    private java.util.Date lastWrongLogin;

    /**
     * Users password, masked.
     */
    private byte[] password;

    /**
     * Time when user expires in milliseconds. It is generated based on expireDate since every time checking date which
     * user expires is slower than working with milliseconds.
     */
    private long expireTime;

    /**
     * Number of sessions user can open.
     */
    private int expireSessions;

    /**
     * Maximum sessions user can open at one time.
     */
    private int maxSessions;

    /**
     * Session timeout for the user in minutes
     */
    private Long sessionTimeout;
    /**
     * Session timeout for the user in milliseconds.
     */
    private long sessionTimeoutInMillis;

    /**
     * Maximum session duration for the user in minutes
     */
    private Long maxSessionDuration;
    /**
     * Maximum session duration for the user in milliseconds
     */
    private long maxSessionDurationInMillis;

    /**
     * User status.
     */
    private String status;

    /**
     * Users preffered locale
     */
    private java.util.Locale locale;

    /**
     * Date when last password changed was done
     */
    private java.util.Date lastPasswordChange;

    /**
     * Number of failed logins.
     */
    private long failedLogins;

    /**
     * Number of failed logins in row.
     */
    private long failedLoginsInRow;

    /**
     * Users's sessions.
     */
    private LinkedList<Long> sessions = new LinkedList<Long>();

    private void init(Long userID, String userName,
            byte[] password, java.util.Date createdDate,
            java.util.Date expireDate, Long expireSessions, Long maxSessions,
            Long sessionTimeout, Long maxSessionDuration, java.util.Date lastLogin,
            java.util.Date lastWrongLogin, String status, String language,
            java.util.Date lastPasswordChange, Long failedLogins, Long failedLoginsInRow) {
        this.ID = userID;
        this.userName = userName;

        this.password = password;

        this.createdDate = createdDate;
        this.expireSessions = expireSessions != null ? expireSessions.intValue() : -1; // unlimited
        this.maxSessions = maxSessions != null ? maxSessions.intValue() : -1; // unlimited
        this.sessionTimeout = sessionTimeout;
        this.sessionTimeoutInMillis = sessionTimeout != null ? sessionTimeout.longValue()*60000 : -1; // unlimited

        this.maxSessionDuration = maxSessionDuration;
        this.maxSessionDurationInMillis = maxSessionDuration != null ? maxSessionDuration.longValue()*60000 : -1; // unlimited

        this.expireDate = expireDate;
        this.expireTime = expireDate != null ? expireDate.getTime() : -1; // unlimited

        this.lastLogin = lastLogin;
        this.lastWrongLogin = lastWrongLogin;
        this.status = status;
        this.locale = language == null ? null : new java.util.Locale(language);
        this.lastPasswordChange = lastPasswordChange;
        this.failedLogins = failedLogins == null ? 0 : failedLogins.longValue();
        this.failedLoginsInRow = failedLoginsInRow == null ? 0 : failedLoginsInRow.longValue();
    }

    /**
     * Simplified constructor for creating new user with given password and status "N".
     * 
     * @param instance Parent instance of this user.
     * @param userName Name or login for new user.
     * @param password Password for new user.
     * @throws PalioException
     */
    public PUser(Instance instance, String userName, String password)
            throws PalioException {
        this(instance, userName, password, null, null, null, null, "N");
    }

    /**
     * Simplified constructor for creating new user with given status and password.
     * 
     * @param instance Parent instance of this user.
     * @param userName Name or login for new user.
     * @param password Password for new user.
     * @param status Status.
     * @throws PalioException
     */
    public PUser(Instance instance, String userName, String password,
            String status) throws PalioException {
        this(instance, userName, password, null, null, null, null, status);
    }

    /**
     * Constructor for creating new user with given status and password.
     * 
     * @param instance Parent instance of this user.
     * @param userName Name or login for new user.
     * @param password Password for new user.
     * @param expireDate Date of user's expiring.
     * @param expireSessions How many sessions user can open until it is expired.
     * @param maxSessions Maximum sessions user can have run at one time.
     * @param sessionTimeout User's session timeout.
     * @param status Status.
     * @throws PalioException
     */
    public PUser(Instance instance, String userName, String password,
            java.util.Date expireDate, Long expireSessions, Long maxSessions,
            Long sessionTimeout, String status) throws PalioException {
        this.instance = instance;

        PalioConnectable palioConnector = instance.getPalioConnector();

        this.init(palioConnector.getFreeUserID(), userName, Passwords.maskPassword(password, this.instance), new java.util.Date(), expireDate,
                expireSessions, maxSessions, sessionTimeout, null, null, null,
                status, null, null, null, null);

        palioConnector.addUser(this.ID, userName, this.password, this.createdDate,
                expireDate, expireSessions, sessionTimeout);

        this.instance.addToCache(Instance.USER, this, this.ID, userName);

    }

    /**
     * Constructor that creates an existing user.
     * 
     * @param instance Parent instance of this user.
     * @param userID Database ID of user.
     * @param userName Name or login of user.
     * @param password Masked password of user.
     * @param status User status.
     * @param rolesRegionsSQL Rows of role ID, region ID and expire date.
     * @throws PalioException
     */

    public PUser(Instance instance, Long userID, String userName,
            byte[] password, java.util.Date createdDate,
            java.util.Date expireDate, Long expireSessions, Long maxSessions,
            Long sessionTimeout, Long maxSessionDuration, java.util.Date lastLogin,
            java.util.Date lastWrongLogin, String status, List rolesRegionsSQL) throws PalioException {
        this(instance, userID, userName, password,
                createdDate, expireDate, expireSessions, maxSessions, sessionTimeout, maxSessionDuration,
                lastLogin, lastWrongLogin, status, null, null, null, null, rolesRegionsSQL);
    }

    public PUser(Instance instance, Long userID, String userName,
            byte[] password, java.util.Date createdDate,
            java.util.Date expireDate, Long expireSessions, Long maxSessions,
            Long sessionTimeout, Long maxSessionDuration, java.util.Date lastLogin,
            java.util.Date lastWrongLogin, String status, String language,
            java.util.Date lastPasswordChange, Long failedLogins, Long failedLoginsInRow, List rolesRegionsSQL)
            throws PalioException {
        this.instance = instance;

        Iterator<Object[]> iter = rolesRegionsSQL.iterator();
        while (iter.hasNext()) {
            Object[] row = iter.next();
            this.putRole((Long) row[0], (Long) row[1], (java.util.Date) row[2]);
        }

        this.init(userID, userName, password, createdDate, expireDate,
                expireSessions, maxSessions, sessionTimeout, maxSessionDuration, lastLogin,
                lastWrongLogin, status, language, lastPasswordChange, failedLogins, failedLoginsInRow);
    }

    public PSession login(String password, String clientIP, Long region,
            java.util.Map<String, String> headers, PSession session)
            throws PalioException {
        if (!checkPassword(password)) {
            java.util.Date now = new java.util.Date();

            setLastWrongLogin(now);

            synchronized (this) {
                this.failedLogins++;
                this.failedLoginsInRow++;
            }

            this.instance.getPalioConnector().updateUser(ID, "FAILED_LOGINS", this.failedLogins);
            this.instance.getPalioConnector().updateUser(ID, "FAILED_LOGINS_IN_ROW", this.failedLoginsInRow);

            throw new PalioException(PalioException.BAD_PASSWORD, "BadLogin");
        }

        this.failedLoginsInRow = 0;
        this.instance.getPalioConnector().updateUser(ID, "FAILED_LOGINS_IN_ROW", this.failedLoginsInRow);

        return login(clientIP, region, headers, session);
    }

    /**
     * Login method. Used for handling with clietns login.
     * 
     * @param clientIP IP address of client.
     * @param region Database ID of region.
     * @param headers Headers of client.
     * @param session Current session or null.
     * @throws PalioException if user is expired, locked, deleted, has other status than "N" or has too many sessions.
     */
    public PSession login(String clientIP, Long region,
            java.util.Map<String, String> headers, PSession session)
            throws PalioException {
        if (isExpired()) {
            throw new PalioException("Expired");
        }

        if (isLocked()) {
            throw new PalioException("Locked");
        }

        if (isDeleted()) {
            throw new PalioException("Deleted");
        }

        if (!getStatus().equals("N")) {
            throw new PalioException("Status: " + this.status);
        }

        if (this.maxSessions > -1 && this.maxSessions <= this.sessions.size()) {
            throw new PalioException("MaxSessions");
        }

        Cluster cluster = this.instance.getCluster();

        if (session == null) {
            session = new PSession(this.instance, this, clientIP,
                    region, headers);
            addSession(session.getID());

            if (cluster != null) {
                cluster.sendSessionOpen(session.getID());
            }
        }
        // External authorization. User already authorized, sessions is not null, userID is not set.
        else if (session.getUserID() == null) {
            session.setUser(this);
            addSession(session.getID());

            if (cluster != null) {
                cluster.sendSessionAuthorized(session.getID(), this.ID);
            }

        }
        // User is authorized for diffrent user
        else if (!this.ID.equals(session.getUserID())) {
            session.logout();
            session = new PSession(this.instance, this, clientIP,
                    region, headers);
            addSession(session.getID());

            if (cluster != null) {
                cluster.sendSessionOpen(session.getID());
            }
        }
        // User is authorized for same user, session come from other node in cluster, do nothing

        setLastLogin(session.getLoginDate());

        return session;
    }

    /**
     * Method used for external authorization.
     */
    public void loginExternal(PSession session) throws PalioException {
        // user is already authorized
        if (session.getUserID() != null) {
            return;
        }

        session.setUser(this);
        addSession(session.getID());
    }

    /**
     * Returns ID(as <I>Long</I>) of user.
     */
    @Override
    public final Long getID() {
        return this.ID;
    }

    /**
     * Returns login of user.
     */
    public final String getName() {
        return this.userName;
    }

    /**
     * Returns expire date of user. If it returns null user has no expire date.
     */
    public final java.util.Date getExpireDate() {
        return this.expireDate;
    }

    /**
     * This method return number of expire sessions of user or null if this number is unlimited.
     */
    public final Long getExpireSessions() {
        return this.expireSessions < 0 ? null : new Long(this.expireSessions);
    }

    /**
     * Returns number of max sessions user can run at one time or null if user has unlimitted number of sessions.
     */
    public final Long getMaxSessions() {
        return this.maxSessions < 0 ? null : new Long(this.maxSessions);
    }

    /**
     * Returns session timeout of user in minutes or null if it is unlimited.
     */
    public Long getSessionTimeout() {
        return this.sessionTimeout;
    }
    
    long getSessionTimeoutInMillis(){
        return this.sessionTimeoutInMillis;
    }
    
    /**
     * Returns number of max session rundation time in minutes or null if user has unlimitted.
     */
    public Long getMaxSessionDuration() {
        return this.maxSessionDuration;
    }
    
    long getMaxSessionDurationInMillis(){
        return this.maxSessionDurationInMillis;
    }

    /**
     * Returns date when password was last changed.
     */
    public Date getLastPasswordChangeDate() {
        return this.lastPasswordChange;
    }

    /**
     * Returns number of how many times user has enter wron password.
     */
    public Long getFailedLogins() {
        return this.failedLogins;
    }

    /**
     * Returns number of how many times user has enter wron password in row. This Long is set to zero if user enter proper
     * password.
     */
    public Long getFailedLoginsInRow() {
        return this.failedLoginsInRow;
    }

    /**
     * Methos set last login of user.
     * 
     * @param newValue Login value.
     */
    void setLastLogin(java.util.Date newValue) throws PalioException {
        this.instance.getPalioConnector().updateUser(this.ID, "last_login", newValue);

        Cluster cluster = this.instance.getCluster();
        if (cluster != null) {
            cluster.sendUserParameter(this.ID, "last_login", newValue);
        }

    }

    /**
     * Method method sets user last wrong login date.
     * 
     * @param newValue Login date value.
     */
    private void setLastWrongLogin(java.util.Date newValue)
            throws PalioException {
        this.instance.getPalioConnector().updateUser(this.ID, "last_wrong_login", newValue);

        Cluster cluster = this.instance.getCluster();
        if (cluster != null) {
            cluster.sendUserParameter(this.ID, "last_wrong_login", newValue);
        }
    }

    /**
     * Method set expire date of user.
     * 
     * @param date New expire date.
     * @throws PalioException
     */
    public final void setExpireDate(java.util.Date date) throws PalioException {
        this.expireDate = date;
        this.expireTime = date != null ? date.getTime() : -1; // unlimit
        this.instance.getPalioConnector().updateUser(this.ID, "expire_date", date);

        Cluster cluster = this.instance.getCluster();
        if (cluster != null) {
            cluster.sendUserParameter(this.ID, "expire_date", this.expireDate);
        }

    }

    /**
     * Method that set last password change date.
     * 
     * @param date Date of last password change.
     * @throws PalioException
     */
    public final void setLastPasswordChange(java.util.Date date)
            throws PalioException {
        this.lastPasswordChange = date;
        this.instance.getPalioConnector().updateUser(this.ID, "last_password_change", this.lastPasswordChange);

        Cluster cluster = this.instance.getCluster();
        if (cluster != null) {
            cluster.sendUserParameter(this.ID, "last_password_change",
                    this.lastPasswordChange);
        }
    }

    /**
     * Method sets number of expire sessions of user.
     * 
     * @param expireSessions New expire sessions value of user.
     * @throws PalioException
     */
    public final void setExpireSessions(Long expireSessions)
            throws PalioException {
        this.expireSessions = expireSessions != null
                ? expireSessions.intValue()
                : -1;
        this.instance.getPalioConnector().updateUser(this.ID, "expire_sessions",
                expireSessions);

        Cluster cluster = this.instance.getCluster();
        if (cluster != null) {
            cluster.sendUserParameter(this.ID, "expire_sessions",
                    expireSessions);
        }
    }

    /**
     * Method sets number of max sessions user can run at one time.
     * 
     * @param maxSessions New max sessions value of user.
     * @throws PalioException
     */
    public final void setMaxSessions(Long maxSessions) throws PalioException {
        this.maxSessions = maxSessions != null
                ? maxSessions.intValue()
                : -1;
        this.instance.getPalioConnector().updateUser(this.ID, "max_sessions",
                maxSessions);
        Cluster cluster = this.instance.getCluster();
        if (cluster != null) {
            cluster.sendUserParameter(this.ID, "max_sessions",
                    maxSessions);
        }

    }

    /**
     * Method sets value of user session tiemout.
     * 
     * @param sessionTimeout Timeout in minutes.
     */
    public final void setSessionTimeout(Long sessionTimeout) throws PalioException {
        this.sessionTimeout = sessionTimeout;
        this.sessionTimeoutInMillis = sessionTimeout != null
                ? sessionTimeout.longValue()*60000
                : -1;
        
        this.instance.getPalioConnector().updateUser(this.ID, "session_timeout",
                sessionTimeout);
        
        Cluster cluster = this.instance.getCluster();
        if (cluster != null) {
            cluster.sendUserParameter(this.ID, "session_timeout",
                    this.sessionTimeout);
        }
    }


    /**
     * Method sets value of max session duration in minutes.
     * 
     * @param maxSessionDuration time in minutes.
     * @throws PalioException
     */
    public final void setMaxSessionDuration(Long maxSessionDuration) throws PalioException {
        this.maxSessionDuration = maxSessionDuration;
        this.maxSessionDurationInMillis = maxSessionDuration != null
                ? maxSessionDuration.longValue()*60000
                : -1;
        
        this.instance.getPalioConnector().updateUser(this.ID, "max_session_durat",
                maxSessionDuration);
        
        Cluster cluster = this.instance.getCluster();
        if (cluster != null) {
            cluster.sendUserParameter(this.ID, "max_session_durat",
                    this.maxSessionDuration);
        }
    }

    /**
     * Method sets user status. Status can be locked or deleted.
     * 
     * @param status Status to set
     */
    public void setStatus(String status) throws PalioException {
        this.status = status;

        this.instance.getPalioConnector().updateUser(this.ID, "status",
                this.status);

        Cluster cluster = this.instance.getCluster();
        if (cluster != null) {
            cluster.sendUserParameter(this.ID, "status", this.status);
        }
    }

    /**
     * Return user status.
     */
    public String getStatus() {
        return this.status;
    }

    /**
     * Methos returns last login of user.
     */
    public final java.util.Date getLastLogin() {
        return this.lastLogin;
    }

    /**
     * Methos returns last wrong login of user.
     */
    public final java.util.Date getLastWrongLogin() {
        return this.lastWrongLogin;
    }

    /**
     * Return number of user's sessions.
     */
    public int getSessionsCount() {
        return this.sessions.size();
    }

    void addSession(Long sessionID) {
        synchronized (this.sessions) {
            if (!this.sessions.contains(sessionID)) {
                this.sessions.add(sessionID);
            }
        }
    }

    /**
     * Method removes session from sessions collection.
     */
    void removeSession(Long sessionID) {
        synchronized (this.sessions) {
            this.sessions.remove(sessionID);
        }
    }

    /**
     * Method for killing all sessions but given.
     * 
     * @param sessionID Database ID of session to survive.
     * @exception PalioException
     */
    public void killOtherSessions(Long sessionID) throws PalioException {
        synchronized (this.sessions) {
            Long sesID;
            Iterator iter = this.sessions.iterator();
            while (iter.hasNext()) {
                sesID = (Long) iter.next();

                if (!sesID.equals(sessionID)) {
                    this.instance.getSession(sesID).logout(false);
                    iter.remove();
                }
            }
        }
    }

    /**
     * Method for killing oldest session, to let next user log in.
     * 
     * @exception PalioException
     */
    public void killOldestSession() throws PalioException {
        Long sesID = null;
        synchronized (this.sessions) {
            sesID = this.sessions.pollFirst();
        }

        // Session can be null if user had no sessions.
        if (sesID != null) {
            this.instance.getSession(sesID).logout(false);
        }
    }

    /**
     * Method for killing all sessions. Used when user is expired / locked / deleted.
     * 
     * @exception PalioException
     */
    public void killAllSessions() throws PalioException {
        synchronized (this.sessions) {
            Long sesID;
            Iterator iter = this.sessions.iterator();
            while (iter.hasNext()) {
                sesID = (Long) iter.next();
                this.instance.getSession(sesID).logout(false);
            }

            this.sessions.clear();

            this.instance.clear(Instance.USER, this.ID);
        }
    }

    /**
     * Method checks if given password is equal to user's password.
     * 
     * @param password Password to check.
     * @return True if password is good and false if bad.
     */
    public final boolean checkPassword(String password) {
        return Passwords.testPassword(this.password, password, this.instance);
    }

    /**
     * Method checks whatever user is expired. If not, one of the remaining expire sessions is used up.
     * 
     * @exception PalioException
     */
    public final boolean isExpired() throws PalioException {
        if (this.expireSessions == 0) {
            return true;
        }

        if (this.expireTime > 0 && this.expireTime < System.currentTimeMillis()) {
            return true;
        }

        if (this.expireSessions > 0) {
            setExpireSessions(new Long(this.expireSessions - 1));
        }

        return false;
    }

    /**
     * Checks whatever user is locked.
     */
    public boolean isLocked() {
        return this.status.equals("L") ? true : false;
    }

    /**
     * Checks whatever user is deleted.
     */
    public boolean isDeleted() {
        return this.status.equals("D") ? true : false;
    }

    /**
     * Method changes users password. New password is masked before it is stored. Failed login counters are reset.
     * 
     * @param newPassword New password for user.
     * @throws PalioException
     */
    public final void changePassword(String newPassword) throws PalioException {
        byte[] newPass = Passwords.maskPassword(newPassword, this.instance);

        this.password = newPass;

        this.instance.getPalioConnector().updateUser(this.ID, "password", newPass);

        setLastPasswordChange(new java.util.Date());

        this.failedLogins = 0;
        this.failedLoginsInRow = 0;

        this.instance.getPalioConnector().updateUser(this.ID, "FAILED_LOGINS", this.failedLoginsInRow);
        this.instance.getPalioConnector().updateUser(this.ID, "FAILED_LOGINS_IN_ROW", this.failedLoginsInRow);

        Cluster cluster = this.instance.getCluster();
        if (cluster != null) {
            cluster.sendUserParameter(this.ID, "password", this.password);
        }
    }

    /**
     * Method changes users login and updates the instance cache.
     * 
     * @param newLogin New login for user.
     * @throws PalioException
     */
    public final void changeLogin(String newLogin) throws PalioException {
        this.instance.getPalioConnector().updateUser(this.ID, "login", newLogin);

        this.instance.addToCache(Instance.USER, this, newLogin);
        this.instance.clear(Instance.USER, this.userName);

        this.userName = newLogin;

        Cluster cluster = this.instance.getCluster();
        if (cluster != null) {
            cluster.sendUserParameter(this.ID, "login", this.userName);
        }
    }

    /**
     * Method return user password, encoded / masked.
     */
    public final byte[] getPassword() {
        return this.password;
    }

    /**
     * Method locks user. Same as setStatus("L").
     * 
     * @exception PalioException
     */
    public void lockUser() throws PalioException {
        setStatus("L");
    }

    /**
     * Method unlocks user. Same as setStatus("N").
     * 
     * @exception PalioException
     */
    public void unlockUser() throws PalioException {
        setStatus("N");
    }

    /**
     * Method sets user status, so he is deleted. Same as setStatus("D").
     * 
     * @exception PalioException
     */
    public void deleteUser() throws PalioException {
        setStatus("D");
    }

    /**
     * Method stub thru connector adds user to role.
     * 
     * @param roleID Database ID of role.
     * @param regionID Database ID of region.
     */
    protected void addDBRole(Long roleID, Long regionID, java.util.Date expireDate) throws PalioException {
        this.instance.getPalioConnector().addRoleToUser(this.ID, roleID, regionID, expireDate);
    }

    /**
     * Method stub thru connector removes user from role.
     * 
     * @param roleID Database ID of role.
     * @param regionID Database ID of region.
     */
    protected void removeDBRole(Long roleID, Long regionID) throws PalioException {
        this.instance.getPalioConnector().removeRoleFromUser(this.ID, roleID, regionID);
    }

    protected void addClusterRole(Cluster cluster, Long roleID, Long regionID, java.util.Date expireDate) throws PalioException {
        cluster.sendAddRoleAuthorization(Instance.USER, this.ID, roleID, regionID, expireDate);
    }

    protected void removeClusterRole(Cluster cluster, Long roleID, Long regionID) throws PalioException {
        cluster.sendRemoveRoleAuthorization(Instance.USER, this.ID, roleID, regionID);
    }

    /**
     * Method adds new role to the user without expire date and synchronizes this with clustered pool.
     * 
     * @param roleID Database ID of role.
     * @param regionID Database ID of region.
     */
    public final void addRole(Long roleID, Long regionID) throws PalioException {
        this.addRole(roleID, regionID, null);
    }

    /**
     * Method adds new role to the user and synchronizes this with clustered pool.
     * 
     * @param roleID Database ID of role.
     * @param regionID Database ID of region.
     * @param expireDate time when role with given region will expire
     */
    public final void addRole(Long roleID, Long regionID, java.util.Date expireDate) throws PalioException {
        this.putRole(roleID, regionID, expireDate);

        this.addDBRole(roleID, regionID, expireDate);

        Cluster cluster = this.instance.getCluster();
        if (cluster != null) {
            this.addClusterRole(cluster, roleID, regionID, expireDate);
        }
    }

    /**
     * Method adds new role to the user locally and not synchronizes this with clustered pool. This method is used with
     * exernal authorization and is called from other nodes in cluster.
     * 
     * @param roleID Database ID of role.
     * @param regionID Database ID of region.
     * @param expireDate time when role with given region will expire
     */
    public final void addRoleExternal(Long roleID, Long regionID, java.util.Date expireDate) throws PalioException {
        this.putRole(roleID, regionID, expireDate);
    }

    /**
     * Method for adding role for user.
     * 
     * @param roleName Name of role on which user will be assign to.
     * @param regionName Name of region assigned with role.
     */
    public final void addRole(String roleName, String regionName) throws PalioException {
        this.addRole(this.instance.getRole(roleName).getID(), this.instance.getRegion(regionName).getID(), null);
    }

    public final void addRole(String roleName, String regionName, java.util.Date expireDate) throws PalioException {
        this.addRole(this.instance.getRole(roleName).getID(), this.instance.getRegion(regionName).getID(), expireDate);
    }

    /**
     * Method for removing role from user in all regions.
     * 
     * @param roleCode Name of role to remove.
     */
    public final void removeRole(String roleCode) throws PalioException {
        this.removeRole(this.instance.getRole(roleCode).getID());
    }

    /**
     * Method for removing role from user.
     * 
     * @param roleID Database ID of role to remove.
     */
    public final void removeRole(Long roleID) throws PalioException {
        Map<Long, java.util.Date> role;

        synchronized (this.rolesRegions) {
            role = this.rolesRegions.remove(roleID);
        }

        this.privsMustBuild = true;

        if (role != null) {
            for (Long region : role.keySet()) {
                this.removeDBRole(roleID, region);
            }
        }

        Cluster cluster = this.instance.getCluster();
        if ( cluster != null ) {
            this.removeClusterRole(cluster, roleID, null);
        }
    }

    /**
     * Method for removing role restricted with region if user has that role for region.
     * 
     * @param roleID Database ID of role.
     * @param regionID Database ID of region.
     */
    public final void removeRole(Long roleID, Long regionID) throws PalioException {
        synchronized (this.rolesRegions) {
            Map<Long, java.util.Date> role = this.rolesRegions.get(roleID);

            if (role == null) {
                return;
            }

            role.remove(regionID);

            if (role.size() == 0) {
                this.rolesRegions.remove(roleID);
            }

            this.privsMustBuild = true;
        }

        this.removeDBRole(roleID, regionID);

        Cluster cluster = this.instance.getCluster();
        if (cluster != null) {
            this.removeClusterRole(cluster, roleID, regionID);
        }
    }

    /**
     * Method removes role from collection holding roles, but doesn't call Palio connector to store changes in
     * database. This method is used when removing local role from user and is comming from other node in the cluster.
     * Removing restricted with regionID.
     * 
     * @param roleID Database ID of role.
     * @param regionID Database ID of region.
     */
    public final void removeRoleExternal(Long roleID, Long regionID)
            throws PalioException {
        if (regionID != null) {
            synchronized (this.rolesRegions) {
                Map<Long, java.util.Date> role = this.rolesRegions.get(roleID);

                if (role == null) {
                    return;
                }

                role.remove(regionID);

                if (role.size() == 0) {
                    this.rolesRegions.remove(roleID);
                }

                this.privsMustBuild = true;
            }
        } else {
            synchronized (this.rolesRegions) {
                this.rolesRegions.remove(roleID);
                this.privsMustBuild = true;
            }
        }
    }

    /**
     * Method for removing role restricted with regionName from user, where regionName is name assigned in database with region
     * .
     */
    public final void removeRole(String roleName, String regionName)
            throws PalioException {
        this.removeRole(this.instance.getRole(roleName).getID(), this.instance.getRegion(regionName).getID());
    }

    /**
     * Needed for proper searialization of this object.
     */
    private void writeObject(java.io.ObjectOutputStream stream)
            throws java.io.IOException {
        stream.writeObject(this.ID);
        stream.writeObject(this.userName);
        stream.writeObject(this.createdDate);
        stream.writeObject(this.expireDate);
        stream.writeObject(this.password);
        stream.writeLong(this.expireTime);
        stream.writeInt(this.expireSessions);
        stream.writeInt(this.maxSessions);
        stream.writeObject(this.sessionTimeout);
        stream.writeLong(this.sessionTimeoutInMillis);
        stream.writeObject(this.maxSessionDuration);
        stream.writeLong(this.maxSessionDurationInMillis);
        stream.writeObject(this.lastLogin);
        stream.writeObject(this.lastWrongLogin);
        stream.writeObject(this.status);
        stream.writeObject(this.locale);
        stream.writeObject(this.sessions);
        stream.writeObject(this.lastPasswordChange);
        stream.writeLong(this.failedLogins);
        stream.writeLong(this.failedLoginsInRow);
    }

    /**
     * Needed for proper searialization of this object.
     */
    private void readObject(java.io.ObjectInputStream stream)
            throws java.io.IOException, ClassNotFoundException {
        this.ID = (Long) stream.readObject();
        this.userName = (String) stream.readObject();
        this.createdDate = (java.util.Date) stream.readObject();
        this.expireDate = (java.util.Date) stream.readObject();
        this.password = (byte[]) stream.readObject();
        this.expireTime = stream.readLong();
        this.expireSessions = stream.readInt();
        this.maxSessions = stream.readInt();
        this.sessionTimeout = (Long) stream.readObject();
        this.sessionTimeoutInMillis = stream.readLong();
        this.maxSessionDuration = (Long) stream.readObject();
        this.maxSessionDurationInMillis = stream.readLong();
        this.lastLogin = (java.util.Date) stream.readObject();
        this.lastWrongLogin = (java.util.Date) stream.readObject();
        this.status = (String) stream.readObject();
        this.locale = (java.util.Locale) stream.readObject();
        this.sessions = (LinkedList<Long>) stream.readObject();
        this.lastPasswordChange = (java.util.Date) stream.readObject();
        this.failedLogins = stream.readLong();
        this.failedLoginsInRow = stream.readLong();
    }

    /**
     * Method used in updating data from external clusters.
     * 
     * @param parameter Nammed parameter to update.
     * @param value New value of parameter.
     */
    public void updateExternal(String parameter, Object value) {
        if (parameter.equals("last_wrong_login")) {
            this.lastWrongLogin = (java.util.Date) value;
            return;
        }

        if (parameter.equals("last_login")) {
            this.lastLogin = (java.util.Date) value;
            return;
        }

        if (parameter.equals("expire_date")) {
            this.expireDate = (java.util.Date) value;
            this.expireTime = this.expireDate != null
                    ? this.expireDate.getTime()
                    : -1; // unlimited
            return;
        }

        if (parameter.equals("expire_sessions")) {
            this.expireSessions = value != null
                    ? ((Long) value).intValue()
                    : -1;
            return;
        }

        if (parameter.equals("max_sessions")) {
            this.maxSessions = value != null
                    ? ((Long) value).intValue()
                    : -1;
            return;
        }

        if (parameter.equals("session_timeout")) {
            this.sessionTimeout = (Long) value;
            this.sessionTimeoutInMillis = this.sessionTimeout != null
                    ? this.sessionTimeout.longValue()*60000
                    : -1;
            return;
        }

        if (parameter.equals("max_session_durat")) {
            this.maxSessionDuration = (Long) value;
            this.maxSessionDurationInMillis = this.maxSessionDuration != null
                    ? maxSessionDuration.longValue()*60000
                    : -1;
            return;
        }

        if (parameter.equals("status")) {
            this.status = (String) value;
            return;
        }

        if (parameter.equals("password")) {
            this.password = (byte[]) value;
            return;
        }

        if (parameter.equals("login")) {
            this.userName = (String) value;
            return;
        }

        if (parameter.equals("last_password_change")) {
            this.lastPasswordChange = (java.util.Date) value;
            return;
        }

        if (parameter.equals("failed_logins")) {
            this.failedLogins = (Long) value;
            return;
        }

        if (parameter.equals("failed_logins_in_row")) {
            this.failedLoginsInRow = (Long) value;
            return;
        }

        if (parameter.equals("language")) {
            this.locale = value == null ? null : new java.util.Locale((String) value);
            return;
        }
    }

    public final void setLocale(String language) throws PalioException {
        this.locale = language == null ? null : new java.util.Locale(language);
        this.instance.getPalioConnector().updateUser(this.ID, "language", language);

        Cluster cluster = this.instance.getCluster();
        if (cluster != null) {
            cluster.sendUserParameter(this.ID, "language", language);
        }
    }

    public final java.util.Locale getLocale() {
        return this.locale == null ? this.instance.getLocale() : this.locale;
    }

    /**
     * Method from PIndexedElement interface.
     */
    @Override
    public String getIndexedValue() {
        return this.userName;
    }
}
