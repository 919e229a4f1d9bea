package palio.modules;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import evvotix.modules.PalioMethod;
import evvotix.modules.PalioParam;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.cluster.Cluster;
import palio.modules.core.Module;
import palio.pelements.PPriv;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PUser;
import palio.resources.PResources;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * Module <tt>user</tt> applies to actions on user.
 */
public final class User extends Module implements Constants {
    static {
        // Runs once when the class is loaded and registers this module under the name "user".
        ModuleManager.registerModule("user", User.class, 2);
    }

    private static final String VERSION = "1.14.0";

    public User(Instance instance, Properties prop) {
        super(instance, prop);
    }

    public final String getVersion() {
        return VERSION;
    }

    /**
     * Creates guest session (without user).
     * @return Session ID
     * @see PSession
     */
    public final static Long createSession() throws PalioException {
        // A null user is how a guest session is requested.
        return Instance.getCurrent().createSession(null);
    }

    /**
     * Create session for selected user <tt>ID</tt>.
     * @param userID ID of user.
     * @return Session ID
     */
    public final Long createSession(Long userID) throws PalioException {
        return Instance.getCurrent().createSession(instance.getUser(userID));
    }

    /**
     * Creates session for user with login <tt>login</tt>.
     * @param login user login.
     * @return Session ID, or <tt>null</tt> when there is no such user
     */
    public final Long createSession(String login) throws PalioException {
        // An unknown login returns null instead of throwing. The admin variants below throw in the
        // same case.
        PUser user = instance.getUser(login);
        if (user != null)
            return Instance.getCurrent().createSession(user);
        return null;
    }

    /**
     * Create admin session for selected user <tt>ID</tt>.
     * @param userID ID of user.
     * @return Session ID
     * @throws PalioException when user with specified ID doesn't exist
     */
    public final Long createSessionAdmin(Long userID) throws PalioException {
        // Unlike createSession(String), a missing user here is an error, not a null result.
        PUser user = instance.getUser(userID);
        if (user != null)
            return Instance.getCurrent().createSessionAdmin(user);
        throw new PalioException("No such userID " + userID);
    }

    /**
     * Creates admin session for user with login <tt>login</tt>.
     * @param login user login.
     * @return Session ID
     * @throws PalioException when user with specified login doesn't exist
     */
    public final Long createSessionAdmin(String login) throws PalioException {
        PUser user = instance.getUser(login);
        if (user != null)
            return Instance.getCurrent().createSessionAdmin(user);
        throw new PalioException("No such user " + login);
    }

    /**
     * Ends currently active session.
     */
    public final void killSession() {
        Current current = Instance.getCurrent();
        PSession session = current.getSession();
        if (session != null) {
            // Logs the session out before its cookie is removed. The ID passed on comes from the
            // same session object.
            session.logout();
            instance.removeCookieSession(current.getResponse(),
                    current.getRequest(),
                    session.getID());
        }
    }

    /**
     * Ends selected session.
     * @param sessionID ID of session to be closed.
     */
    public final void killSession(Long sessionID) throws PalioException {
        // Unlike killSession(), this is not tied to the current request, so no cookie is touched.
        // An unknown ID does nothing.
        PSession session = instance.getSession(sessionID);
        if (session != null) {
            session.logout();
        }
    }

    /**
     * Ends selected session.
     * @param sessionID  ID of session to be closed.
     * @param sessionKey Key of session to be closed.
     */
    public final void killSession(Long sessionID, String sessionKey) {
        // Looked up by ID and key together. If no session is found, nothing happens.
        PSession session = instance.getSession(sessionID, sessionKey);
        if (session != null)
            session.logout();
    }

    /**
     * Ends all other sessions of current user (except current one).
     */
    public final void killOtherSessions() throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            Long userID = session.getUserID();
            // Guest sessions have no user ID and are left alone. The current session's ID is
            // passed so that only the user's other sessions end.
            if (userID != null) {
                instance.getUser(userID).killOtherSessions(session.getID());
            }
        }
    }

    /**
     * Ends oldest session of selected user.
     * @param userName user login.
     */
    public final void killOldestSession(String userName)
            throws PalioException {
        PUser user = instance.getUser(userName);
        if (user != null) {
            user.killOldestSession();
        }
    }

    /**
     * Ends oldest session of selected user.
     * @param userID user ID.
     */
    public final void killOldestSession(Long userID)
            throws PalioException {
        PUser user = instance.getUser(userID);
        if (user != null) {
            user.killOldestSession();
        }
    }

    /**
     * Close all user sessions (specified by 'userID').
     * @param userID user ID.
     */
    public final void killAllSessions(Long userID)
            throws PalioException {
        PUser user = instance.getUser(userID);
        if (user != null) {
            user.killAllSessions();
        }
    }

    /**
     * Adds user to user table.
     * @param userName user name.
     * @param password user password.
     * @return ID of added user, <tt>null</tt> if couldn't add user
     */
    public final Long addUser(String userName, String password)
            throws PalioException {
        try {
            // Any PalioException is logged and turned into a null result, so callers must check
            // for null. The other addUser overloads catch every Exception, not just
            // PalioException.
            return new PUser(instance, userName, password, "N").getID();
        } catch (PalioException e) {
            Logger.error(instance, e.toString(), e);
            return null;
        }
    }

    /**
     * Adds user to user table.
     * @param userName     user name.
     * @param password     user password.
     * @param expireDate   expire date for user.
     * @param expireSesion expire sessions in users.
     * @return ID of added user, <tt>null</tt> if couldn't add user
     */
    public final Long addUser(String userName, String password, Date expireDate, Long expireSesion)
            throws PalioException {
        try {
            // Max sessions and session timeout are passed as null. The same literal "N" goes last,
            // as in every addUser overload.
            return new PUser(instance, userName, password, expireDate, expireSesion, null, null, "N").getID();
        } catch (Exception e) {
            Logger.error(instance, e.toString(), e);
            return null;
        }
    }

    /**
     * Adds user to user table.
     * @param userName       user name.
     * @param password       user password.
     * @param expireDate     expire date for user.
     * @param expireSesion   expire sessions in users.
     * @param maxSessionsNum max number of user sessions
     * @return ID of added user, <tt>null</tt> if couldn't add user
     */

    public final Long addUser(String userName, String password, Date expireDate, Long expireSesion, Long maxSessionsNum)
            throws PalioException {
        // Delegates with a null session timeout.
        return addUser(userName, password, expireDate, expireSesion, maxSessionsNum, null);
    }

    /**
     * Adds user to user table.
     * @param userName       user name.
     * @param password       user password.
     * @param expireDate     expire date for user.
     * @param expireSesion   expire sessions in users.
     * @param maxSessionsNum max number of user sessions
     * @param sessionTimeout session timeout  for user.
     * @return ID of added user, <tt>null</tt> if couldn't add user
     */
    public final Long addUser(String userName, String password, Date expireDate, Long expireSesion, Long maxSessionsNum, Long sessionTimeout)
            throws PalioException {
        try {
            // Failures are logged and reported as null, as in the shorter overloads.
            return new PUser(instance, userName, password, expireDate, expireSesion, maxSessionsNum, sessionTimeout, "N").getID();
        } catch (Exception e) {
            Logger.error(instance, e.toString(), e);
            return null;
        }
    }

    /**
     * Removes user (specified by <tt>ID</tt>).
     * @param userID user ID.
     */
    public final void removeUser(Long userID)
            throws PalioException {
        PUser user = instance.getUser(userID);
        user.deleteUser();
    }

    /**
     * Hashes password with the instance message digest.
     * @param password Password to hash
     * @return Password hash
     */
    public final byte[] hashPassword(String password) {
        if (password == null) return null;
        // getBytes() uses the platform default charset. checkPassword encodes the same way.
        // Changing either one, or the default charset, makes stored hashes of non-ASCII passwords
        // stop matching.
        return instance.getMessageDigest().digest(password.getBytes());
    }

    /**
     * Checks if specified password matches the stored password hash.
     * @param clearPassword   Clear text password
     * @param storedPassword Hashed (indexed) password
     * @return <tt>true</tt> when password is correct (or both are <tt>null</tt>), otherwise returns <tt>false</tt>
     */
    public Boolean checkPassword(String clearPassword, byte[] storedPassword) {
        // Only when both values are present is the clear password hashed. The stored value must
        // come from the same digest and the same encoding as hashPassword.
        if (clearPassword != null && storedPassword != null) {
            // Arrays.equals compares contents. Comparing the arrays with == would always be false
            // for a freshly computed digest.
            return Arrays.equals(storedPassword,
                    instance.getMessageDigest().digest(clearPassword.getBytes()));
        } else {
            // One null and one non-null is a mismatch. Two nulls count as a match, as the method
            // comment states.
            return (clearPassword == null && storedPassword == null);
        }
    }

    /**
     * Changes user password.
     * @param oldPassoword old user password
     * @param newPassword  new user password
     * @return <tt>0</tt> when password is changed,
     *         <tt>1</tt> when <tt>oldPassoword</tt> is invalid
     *         <tt>2</tt> when <tt>newPassword</tt> is <tt>null</tt>,
     *         <tt>3</tt> when there is no session or session user
     */
    public final Long changePassword(String oldPassoword, String newPassword)
            throws PalioException {
        // The new password is checked before the session, so a null new password yields 2 even
        // when there is no session or user.
        if (newPassword == null)
            return LONG_TWO;
        PSession session = Instance.getCurrent().getSession();
        if (session != null && session.getUserID() != null) {
            PUser user = instance.getUser(session.getUserID());
            if (user != null) {
                // A null old password returns 1 without consulting the stored password. The
                // password is replaced only after the old one verifies.
                if (oldPassoword != null && user.checkPassword(oldPassoword)) {
                    user.changePassword(newPassword);
                    return LONG_ZERO;
                }
                return LONG_ONE;
            }
        }
        // Also returned when the session has a user ID but getUser finds no user for it.
        return LONG_THREE;
    }

    /**
     * Changes selected user password.
     * @param userID      ID of user
     * @param newPassword new user password
     */
    public final void changePassword(Long userID, String newPassword)
            throws PalioException {
        PUser user = instance.getUser(userID);
        user.changePassword(newPassword);
    }

    /**
     * Changes user login.
     * @param userId  User id.
     * @param newLogin new user' login
     */
    public final void changeLogin(Long userId, String newLogin)
            throws PalioException {
        PUser user = instance.getUser(userId);
        user.changeLogin(newLogin);
    }

    /**
     * Generates random password made of digits and letters.
     * @param chrPass length of password
     * @return Generated password
     */
    public final static String createPassword(Long chrPass) {
        // A null length throws NullPointerException here. Zero or a negative length skips the loop
        // and yields an empty string.
        int passwordLength = chrPass.intValue();
        // Paired with HIBOUND index by index, these are the inclusive ASCII ranges '0'-'9',
        // 'A'-'Z' and 'a'-'z'. Both arrays must keep the same length and order.
        int[] LOBOUND = { 48, 65, 97 };
        int[] HIBOUND = { 57, 90, 122 };
        StringBuilder passBuilder = new StringBuilder();
        int rndNum;
        // SecureRandom, unlike plain java.util.Random, does not let later output be predicted from
        // earlier output, which matters for generated passwords.
        Random rnd = new SecureRandom();
        for (int i = 0; i < passwordLength; i++) {
            // The character class is chosen first, with equal odds, so classes are not weighted by
            // size. A position is a digit with probability 1/3, any single digit 1/30 and any
            // single letter 1/78. An 8-character password averages about 2.7 digits.
            int range = rnd.nextInt(3);
            // The bound is the width plus one because nextInt excludes its argument. For digits,
            // 57 - 48 + 1 = 10 gives offsets 0..9, i.e. codes 48..57.
            rndNum = rnd.nextInt(HIBOUND[range] - LOBOUND[range] + 1) + LOBOUND[range];
            passBuilder.append((char) rndNum);
        }
        return passBuilder.toString();
    }

    ///////////////////////////////////////
    // ROLES
    ///////////////////////////////////////

    public final void addRole(Long userID, Long roleID, Long regionID, Date expire)
            throws PalioException {
        PUser user = instance.getUser(userID);
        user.addRole(roleID, regionID, expire);
    }

    public final void addRole(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleCode, Long regionID, Date expire)
            throws PalioException {
        PUser user = instance.getUser(userID);
        // The role code is resolved to an ID before delegating, so an unknown code fails in
        // getRole before the user is touched.
        user.addRole(getRole(roleCode), regionID, expire);
    }

    public final void addRole(Long userID, Long roleID, Long regionID) throws PalioException {
        PUser user = instance.getUser(userID);
        user.addRole(roleID, regionID, null);
    }

    public final void addRole(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleCode, Long regionID)
            throws PalioException {
        PUser user = instance.getUser(userID);
        user.addRole(getRole(roleCode), regionID, null);
    }

    /**
     * The current-session variants resolve the user ID from the session and then delegate. They
     * require a session: with none, getUserID is called on null and throws NullPointerException.
     */
    public final void addRole(Long roleID, Long regionID, Date expire)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        Long userID = session.getUserID();
        addRole(userID, roleID, regionID, expire);
    }

    public final void addRole(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleCode, Long regionID, Date expire)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        Long userID = session.getUserID();
        addRole(userID, roleCode, regionID, expire);
    }

    public final void addRole(Long roleID, Long regionID)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        Long userID = session.getUserID();
        addRole(userID, roleID, regionID);
    }

    public final void addRole(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleCode, Long regionID)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        Long userID = session.getUserID();
        addRole(userID, roleCode, regionID);
    }

    public final void removeRole(Long userID, Long roleID, Long regionID)
            throws PalioException {
        PUser user = instance.getUser(userID);
        user.removeRole(roleID, regionID);
    }

    public final void removeRole(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleCode, Long regionID)
            throws PalioException {
        PUser user = instance.getUser(userID);
        user.removeRole(getRole(roleCode), regionID);
    }

    public final void removeRole(Long roleID, Long regionID)
            throws PalioException {
        // userID() returns null when there is no session, and that null is what getUser receives.
        PUser user = instance.getUser(userID());
        user.removeRole(roleID, regionID);
    }

    public final void removeRole(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleCode, Long regionID)
            throws PalioException {
        PUser user = instance.getUser(userID());
        user.removeRole(getRole(roleCode), regionID);
    }

    public final void removeRole(Long roleID)
            throws PalioException {
        PUser user = instance.getUser(userID());
        user.removeRole(roleID);
    }

    public final void removeRole(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleCode)
            throws PalioException {
        PUser user = instance.getUser(userID());
        user.removeRole(roleCode);
    }

    /**
     * Returns login of current user.
     */
    public final String userName() {
        PSession session = Instance.getCurrent().getSession();
        if (session != null)
            return session.getUserName();
        return null;
    }

    /**
     * Returns ID of current user.
     */
    public final Long userID() {
        PSession session = Instance.getCurrent().getSession();
        if (session != null)
            return session.getUserID();
        return null;
    }

    /**
     * Returns login of selected user.
     * @param userId user ID.
     */
    public String userName(Long userId) throws PalioException {
        PUser user = instance.getUser(userId);
        // The user's indexed value is what this class exposes as the login.
        return user.getIndexedValue();
    }

    /**
     * Returns ID of selected user.
     * @param userLogin of selected user
     */
    public Long userID(String userLogin) throws PalioException {
        PUser user = instance.getUser(userLogin);
        return user.getID();
    }

    /**
     * Returns current session ID.
     */
    public final Long sessionID() {
        PSession session = Instance.getCurrent().getSession();
        if (session != null)
            return session.getID();
        return null;
    }

    /**
     * Returns session key of current session.
     */
    public final String sessionKey() {
        PSession session = Instance.getCurrent().getSession();
        if (session != null)
            return session.getKey();
        return null;
    }

    /**
     * Returns value of parameter <tt>name</tt> of current session.
     */
    public static final Object getSessionParam(String name) {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            return session.getParam(name);
        }
        return null;
    }

    public final Map<String, Object> getSessionParams() {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            // With no session the result is null, not an empty map.
            return session.getParams();
        }
        return null;
    }

    /**
     * Returns value of parameter <tt>name</tt> of selected session.
     */
    public final Object getSessionParam(Long sessionId, String name) throws PalioException {
        // An unknown session ID gives null, the same as a missing parameter.
        PSession session = instance.getSession(sessionId);
        if (session != null) {
            return session.getParam(name);
        }
        return null;
    }

    /**
     * Sets value of parameter <tt>name</tt> of current session.
     */
    public static final void setSessionParam(String name, Object value) {
        // Silently ignored when there is no current session.
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            session.setParam(name, value);
        }
    }

    /**
     * Sets value of parameter <tt>name</tt> of selected session.
     */
    public final void setSessionParam(Long sessionId, String name, Object value) throws PalioException {
        PSession session = instance.getSession(sessionId);
        if (session != null) {
            session.setParam(name, value);
        }
    }

    /**
     * Returns all regions in which session user has selected role.
     * @param roleID role ID.
     */
    public final Set getRoleRegions(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID) {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            // Two different empty results. With no session the method returns an empty set. With a
            // session whose user lacks the role it returns null. Callers must handle both.
            Map<Long, Date> rolesRegions = session.getRoleRegions(roleID);
            if (rolesRegions != null)
                return rolesRegions.keySet();
            return null;
        } else {
            return new HashSet<Long>(0);
        }
    }

    /**
     * Returns all regions in which session user has selected role.
     * @param roleName role name.
     */
    public final Set getRoleRegions(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            Map<Long, Date> rolesRegions = session.getRoleRegions(roleName);
            if (rolesRegions != null)
                return rolesRegions.keySet();
            return null;
        } else {
            return new HashSet<Long>(0);
        }
    }

    /**
     * Returns all regions in which selected user has selected role.
     * @param userID user ID.
     * @param roleID role ID.
     */
    public final Set getRoleRegions(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID)
            throws PalioException {
        // Same asymmetry as the session variants: an unknown user gives an empty set, a user
        // without the role gives null.
        PUser user = instance.getUser(userID);
        if (user != null) {
            Map<Long, Date> rolesRegions = user.getRoleRegions(roleID);
            if (rolesRegions != null)
                return rolesRegions.keySet();
            return null;
        } else {
            return new HashSet<Long>(0);
        }
    }

    /**
     * If selected user has selected role in selected region.
     * @param userID   user ID.
     * @param roleID   role ID.
     * @param regionID region ID.
     * @return <tt>true</tt> if user has role in region, otherwise <tt>false</tt>
     */
    public final Boolean hasRole(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, Long regionID)
            throws PalioException {
        return instance.getUser(userID).hasRole(roleID, regionID);
    }

    /**
     * If selected user has selected role in selected region.
     * @param userID   user ID.
     * @param roleCode role code.
     * @param regionID region ID.
     * @return <tt>true</tt> if user has role in region, otherwise <tt>false</tt>
     */
    public final Boolean hasRole(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleCode, Long regionID)
            throws PalioException {
        return instance.getUser(userID).hasRole(roleCode, regionID);
    }

    /**
     * If session user has selected role in selected region.
     * @param roleID   role ID.
     * @param regionID region ID.
     * @return <tt>true</tt> if user has role in region, otherwise <tt>false</tt>
     */
    public final Boolean hasRole(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, Long regionID) {
        PSession session = Instance.getCurrent().getSession();
        // No session yields false rather than an exception. The boolean expression is autoboxed to
        // Boolean.
        return session != null && session.hasRole(roleID, regionID);
    }

    /**
     * If session user has selected role in selected region.
     * @param roleCode role code.
     * @param regionID region ID.
     * @return <tt>true</tt> if user has role in region, otherwise <tt>false</tt>
     */
    public final Boolean hasRole(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleCode, Long regionID)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasRole(roleCode, regionID);
    }

    /**
     * If selected user has selected role in selected region.
     * @param userID   user ID.
     * @param roleID   role ID.
     * @param regionID region name.
     * @return <tt>true</tt> if user has role in region, otherwise <tt>false</tt>
     */
    public final Boolean hasRole(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, String regionID)
            throws PalioException {
        return instance.getUser(userID).hasRole(roleID, regionID);
    }

    /**
     * If session user has selected role in selected region.
     * @param roleName role code.
     * @param regionID region name.
     * @return <tt>true</tt> if user has role in region, otherwise <tt>false</tt>
     */
    public final Boolean hasRole(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName, String regionID)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasRole(roleName, regionID);
    }


    /**
     * If session user has selected role in selected region, optionally checking role and region hierarchies.
     * @param roleID role ID.
     * @param sRegions region ID.
     * @param bRoles whether to check roles hierarchy
     * @param bRegions whether to check regions hierarchy
     * @return <tt>true</tt> if user has role in region, otherwise <tt>false</tt>
     **/


    public final Boolean hasRole(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, Long sRegions, Boolean bRoles, Boolean bRegions)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasRole(roleID, sRegions, bRoles, bRegions);
    }

    /**
     * If selected user has selected role in selected region, optionally checking role and region hierarchies.
     * @param userID user ID.
     * @param roleID role ID.
     * @param sRegions region ID.
     * @param bRoles whether to check roles hierarchy
     * @param bRegions whether to check regions hierarchy
     * @return <tt>true</tt> if user has role in region, otherwise <tt>false</tt>
     **/

    public final Boolean hasRole(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, Long sRegions, Boolean bRoles, Boolean bRegions)
            throws PalioException {
        return instance.getUser(userID).hasRole(roleID, sRegions, bRoles, bRegions);
    }


    /**
     * If session user has selected privilege in selected region, optionally checking role and region hierarchies.
     * @param privID privilege ID.
     * @param sRegions region ID.
     * @param bRoles whether to check roles hierarchy
     * @param bRegions whether to check regions hierarchy
     * @return <tt>true</tt> if user has privilege in region, otherwise <tt>false</tt>
     **/


    public final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID, Long sRegions, Boolean bRoles, Boolean bRegions)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privID, sRegions, bRoles, bRegions);
    }

    /**
     * If selected user has selected privilege in selected region, optionally checking role and region hierarchies.
     * @param userID user ID.
     * @param privID privilege ID.
     * @param sRegions region ID.
     * @param bRoles whether to check roles hierarchy
     * @param bRegions whether to check regions hierarchy
     * @return <tt>true</tt> if user has privilege in region, otherwise <tt>false</tt>
     **/


    public final Boolean hasPriv(Long userID, @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID, Long sRegions, Boolean bRoles, Boolean bRegions)
            throws PalioException {
        return instance.getUser(userID).hasPriv(privID, sRegions, bRoles, bRegions);

    }

    /**
     * If selected user has one of given roles in selected region.
     * @param userID user ID
     * @param rolesIDs array of role IDs
     * @param regionID region ID
     * @return <tt>true</tt> if user has one of roles in region, otherwise <tt>false</tt>
     */
    public final Boolean hasOneOfRolesID(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Object[] rolesIDs, Long regionID)
            throws PalioException {
        return instance.getUser(userID).hasOneOfRolesID(rolesIDs, regionID);
    }

    /**
     * If session user has one of given roles in selected region.
     * @param rolesIDs array of role IDs
     * @param regionID region ID
     * @return <tt>true</tt> if user has one of roles in region, otherwise <tt>false</tt>
     */
    public final Boolean hasOneOfRolesID(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Object[] rolesIDs, Long regionID) {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfRolesID(rolesIDs, regionID);
    }

    /**
     * If session user has one of given roles in selected region.
     * @param rolesNames array of role names
     * @param regionID region ID
     * @return <tt>true</tt> if user has one of roles in region, otherwise <tt>false</tt>
     */
    public final Boolean hasOneOfRolesNames(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) Object[] rolesNames, Long regionID)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfRolesNames(rolesNames, regionID);
    }

    /**
     * If session user has one of given roles in selected region.
     * @param rolesIDs array of role IDs
     * @param regionNames region name
     * @return <tt>true</tt> if user has one of roles in region, otherwise <tt>false</tt>
     */
    public final Boolean hasOneOfRolesID(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Object[] rolesIDs, String regionNames)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfRolesID(rolesIDs, regionNames);
    }

    /**
     * If session user has one of given roles in selected region.
     * @param rolesNames array of role names
     * @param regionNames region name
     * @return <tt>true</tt> if user has one of roles in region, otherwise <tt>false</tt>
     */
    public final Boolean hasOneOfRolesNames(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) Object[] rolesNames, String regionNames)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfRolesNames(rolesNames, regionNames);
    }

    /**
     * Returns IDs of all roles of session user.
     */
    @PalioMethod(meaning = PalioParamMeaning.ROLE_ID)
    public final Collection userRolesID() {
        PSession session = Instance.getCurrent().getSession();
        // No session gives an empty list, so callers can iterate without a null check.
        return session != null ? session.getAllRoles() : new LinkedList<Long>();
    }

    /**
     * Returns names of all roles of session user.
     **/

    @PalioMethod(meaning = PalioParamMeaning.ROLE_NAME)
    public final List userRoles() throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        // Same empty-list fallback as userRolesID().
        return session != null ? session.getAllRolesNames() : new LinkedList();
    }

    /**
     * Returns IDs of all roles of selected user.
     * @param userID user ID
     **/


    @PalioMethod(meaning = PalioParamMeaning.ROLE_ID)
    public final Collection userRolesID(Long userID) throws PalioException {
        return instance.getUser(userID).getAllRoles();
    }

    /**
     * Returns names of all roles of selected user.
     * @param userID user ID
     **/

    @PalioMethod(meaning = PalioParamMeaning.ROLE_NAME)
    public final List userRoles(Long userID) throws PalioException {
        return instance.getUser(userID).getAllRolesNames();
    }

    /**
     * Requires a current session. getRegionID() below returns null instead when there is none.
     */
    public Long getSessionRegionID() throws PalioException {
        return Instance.getCurrent().getSession().getRegionID();
    }

    /**
     * Returns IDs of regions whose privilege has not expired.
     * @param regions regions with privilege expire dates.
     */
    static List<Long> getPrivRegions(Map<Long, Date> regions) {
        // A null map means no grant at all and gives an empty list, so callers never receive null
        // from here.
        if (regions != null) {
            ArrayList<Long> result = new ArrayList<Long>(regions.size());
            for (Map.Entry<Long, Date> region : regions.entrySet()) {
                Date expire = region.getValue();
                // A null expire date means the grant never expires. after() is strict, so a grant
                // expiring at the current millisecond is already excluded. A new Date is taken per
                // entry, so the cutoff may move forward slightly during the loop.
                if (expire == null || expire.after(new Date()))
                    result.add(region.getKey());
            }
            return result;
        } else {
            return new ArrayList<Long>(0);
        }
    }

    /**
     * Filtered view: expired regions are dropped. getPrivRegionsAll returns the same source map
     * unfiltered, expired entries and dates included.
     */
    public final List<Long> getPrivRegions(Long privID) {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            return getPrivRegions(session.getPrivRegions(privID));
        } else {
            return new ArrayList<Long>(0);
        }
    }

    /**
     * Unlike getPrivRegions, no expiry filtering is applied. With no session the result is an
     * empty map, not null.
     */
    public final Map<Long, Date> getPrivRegionsAll(Long privID) {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            return session.getPrivRegions(privID);
        } else {
            return new HashMap<Long, Date>(0);
        }
    }

    /**
     * Returns regions in which session user has privilege, without expired ones.
     * @param privName privilege code
     * @return region IDs
     */
    public final List<Long> getPrivRegions(String privName) throws PalioException {
        return getPrivRegions(instance.getPriv(privName).getID());
    }

    /**
     * Returns all regions in which session user has privilege, with expire dates.
     * @param privName privilege code
     * @return regions with expire dates
     */
    public final Map<Long, Date> getPrivRegionsAll(String privName) throws PalioException {
        return getPrivRegionsAll(instance.getPriv(privName).getID());
    }

    /**
     * Returns regions in which selected user has privilege, without expired ones.
     * @param userID user id
     * @param privID privilege id
     * @return filtered data
     */
    public final List<Long> getPrivRegions(Long userID, Long privID) throws PalioException {
        PUser user = instance.getUser(userID);
        return getPrivRegions(user.getPrivRegions(privID));
    }

    /**
     * Returns regions in which selected user has privilege, without expired ones.
     * @param userID user id
     * @param privName privilege code
     * @return filtered data
     */
    public final List<Long> getPrivRegions(Long userID, String privName) throws PalioException {
        PUser user = instance.getUser(userID);
        return getPrivRegions(user.getPrivRegions(privName));
    }

    /**
     * Returns all regions in which selected user has privilege, with expire dates.
     * @param userID user id
     * @param privID privilege id
     * @return regions with expire dates
     */
    public final Map<Long, Date> getPrivRegionsAll(Long userID, Long privID) throws PalioException {
        PUser user = instance.getUser(userID);
        return user.getPrivRegions(privID);
    }

    /**
     * Returns all regions in which selected user has privilege, with expire dates.
     * @param userID user id
     * @param privName privilege code
     * @return regions with expire dates
     */
    public final Map<Long, Date> getPrivRegionsAll(Long userID, String privName) throws PalioException {
        PUser user = instance.getUser(userID);
        return user.getPrivRegions(privName);
    }

    /**
     * If selected role has selected privilege.
     * @param roleID role ID.
     * @param privID privilege ID
     * @return <tt>true</tt> if role has privilege, otherwise <tt>false</tt>.
     */
    public final Boolean hasRolePriv(Long roleID, Long privID)
            throws PalioException {
        return instance.getRole(roleID).hasPriv(privID);
    }

    /**
     * If selected role has selected privilege.
     * @param roleCode role code.
     * @param privCode privilege code.
     * @return <tt>true</tt> if role has privilege, otherwise <tt>false</tt>.
     */
    public final Boolean hasRolePriv(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleCode,
                                     @PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privCode)
            throws PalioException {
        // The privilege code is resolved to its ID first, because the role is queried by privilege
        // ID.
        return instance.getRole(roleCode).hasPriv(getPriv(privCode));
    }

    /**
     * If selected user has selected privilege in selected region.
     * @param userID user ID.
     * @param privID privilege ID.
     * @param sRegions region ID.
     * @return <tt>true</tt> if user has privilege in region, otherwise <tt>false</tt>.
     */
    public final Boolean hasPriv(Long userID, @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID, Long sRegions)
            throws PalioException {
        return instance.getUser(userID).hasPriv(privID, sRegions);
    }

    /**
     * If session user has selected privilege in selected region.
     * @param privID privilege ID.
     * @param sRegions region ID.
     * @return <tt>true</tt> if user has privilege in region, otherwise <tt>false</tt>.
     */
    public final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID, Long sRegions) {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privID, sRegions);
    }

    /**
     * If session user has selected privilege, without region.
     * @param privID privilege ID.
     * @return <tt>true</tt> if user has privilege, otherwise <tt>false</tt>.
     */
    public final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID) {
        PSession session = Instance.getCurrent().getSession();
        // The (Long) cast picks the Long-region overload of hasPriv. A bare null would be
        // ambiguous against the String-region overload and would not compile.
        return session != null && session.hasPriv(privID, (Long) null);
    }

    /**
     * If session user has selected privilege, without region.
     * @param privName privilege code.
     * @return <tt>true</tt> if user has privilege, otherwise <tt>false</tt>.
     */
    public final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privName)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        // Same cast as in hasPriv(Long): it picks the Long-region overload among the two that take
        // a region.
        return session != null && session.hasPriv(privName, (Long) null);
    }

    /**
     * If session user has selected privilege in selected region.
     * @param privName privilege code.
     * @param sRegions region ID.
     * @return <tt>true</tt> if user has privilege in region, otherwise <tt>false</tt>.
     */
    public final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privName, Long sRegions)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privName, sRegions);
    }

    /**
     * If session user has selected privilege in selected region.
     * @param privID privilege ID.
     * @param sRegions region name.
     * @return <tt>true</tt> if user has privilege in region, otherwise <tt>false</tt>.
     */
    public final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) Long privID, String sRegions)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privID, sRegions);
    }

    /**
     * If session user has selected privilege in selected region.
     * @param privName privilege code.
     * @param sRegions region name.
     * @return <tt>true</tt> if user has privilege in region, otherwise <tt>false</tt>.
     */
    public final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privName, String sRegions)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privName, sRegions);
    }

    /**
     * If selected user has any of given privileges in selected region.
     * @param userID   user ID.
     * @param privsIDs list of privilege IDs
     * @param sRegions region ID.
     * @return <tt>true</tt> if user has one of privileges in region, otherwise <tt>false</tt>.
     */
    public final Boolean hasOneOfPrivsID(Long userID, @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Object[] privsIDs, Long sRegions)
            throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.hasOneOfPrivsID(privsIDs, sRegions);
    }

    /**
     * If selected user has any of given privileges, without region.
     * @param userID   user ID.
     * @param privsIDs list of privilege IDs
     * @return <tt>true</tt> if user has one of privileges, otherwise <tt>false</tt>.
     */
    public final Boolean hasOneOfPrivsID(Long userID, @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Object[] privsIDs)
            throws PalioException {
        PUser puser = instance.getUser(userID);
        // The cast picks the Long-region overload. A null region means the check ignores regions,
        // as the method comment says.
        return puser.hasOneOfPrivsID(privsIDs, (Long) null);
    }

    /**
     * If session user has any of given privileges in selected region.
     * @param privsIDs list of privilege IDs
     * @param sRegions region ID.
     * @return <tt>true</tt> if user has one of privileges in region, otherwise <tt>false</tt>.
     */
    public final Boolean hasOneOfPrivsID(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Object[] privsIDs, Long sRegions) {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfPrivsID(privsIDs, sRegions);
    }

    /**
     * If session user has any of given privileges, without region.
     * @param privsIDs list of privilege IDs
     * @return <tt>true</tt> if user has one of privileges, otherwise <tt>false</tt>.
     */
    public final Boolean hasOneOfPrivsID(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Object[] privsIDs) {
        PSession session = Instance.getCurrent().getSession();
        // Cast for overload selection, as above. With no session the result is false.
        return session != null && session.hasOneOfPrivsID(privsIDs, (Long) null);
    }

    /**
     * If session user has any of given privileges in selected region.
     * @param privsNames list of privilege codes
     * @param sRegions region ID.
     * @return <tt>true</tt> if user has one of privileges in region, otherwise <tt>false</tt>.
     */
    public final Boolean hasOneOfPrivsNames(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) Object[] privsNames, Long sRegions)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfPrivsNames(privsNames, sRegions);
    }

    /**
     * If session user has any of given privileges, without region.
     * @param privsNames list of privilege codes
     * @return <tt>true</tt> if user has one of privileges, otherwise <tt>false</tt>.
     */
    public final Boolean hasOneOfPrivsNames(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) Object[] privsNames)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        // Cast for overload selection, as above.
        return session != null && session.hasOneOfPrivsNames(privsNames, (Long) null);
    }

    /**
     * If session user has any of given privileges in selected region.
     * @param privsIDs  list of privilege IDs
     * @param sRegionsN region name.
     * @return <tt>true</tt> if user has one of privileges in region, otherwise <tt>false</tt>.
     */
    public final Boolean hasOneOfPrivsID(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Object[] privsIDs, String sRegionsN)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfPrivsID(privsIDs, sRegionsN);
    }

    /**
     * If session user has any of given privileges in selected region.
     * @param privsNames list of privilege codes
     * @param sRegionsN  region name.
     * @return <tt>true</tt> if user has one of privileges in region, otherwise <tt>false</tt>.
     */
    public final Boolean hasOneOfPrivsNames(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) Object[] privsNames, String sRegionsN)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfPrivsNames(privsNames, sRegionsN);
    }

    /**
     * Returns IDs of all privileges of session user.
     **/

    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public final Collection userPrivsID() {
        PSession session = Instance.getCurrent().getSession();
        if (session != null)
            return session.getAllPrivs();
        else
            return new LinkedList<Long>();
    }

    /**
     * Returns codes of all privileges of session user.
     **/
    @PalioMethod(meaning = PalioParamMeaning.PRIV_CODE)
    public final List userPrivs() throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        if (session != null)
            return session.getAllPrivsNames();
        else
            return new ArrayList<String>(0);
    }

    /**
     * Returns IDs of all privileges of selected user.
     * @param userID user ID
     **/


    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public final Collection userPrivsID(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getAllPrivs();

    }

    /**
     * Returns codes of all privileges of selected user.
     **/

    @PalioMethod(meaning = PalioParamMeaning.PRIV_CODE)
    public final Collection userPrivsNames(Long userID) throws PalioException {
        // Same result as userPrivs(Long).
        return userPrivs(userID);
    }

    /**
     * Returns codes of all privileges of selected user.
     **/
    @PalioMethod(meaning = PalioParamMeaning.PRIV_CODE)
    public final Collection userPrivs(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        // A null user gives an empty list instead of a failure.
        if (puser != null)
            return puser.getAllPrivsNames();
        else
            return new ArrayList<Long>(0);
    }

    public final LinkedList getUsersWithPrivInRegion(@PalioParam(meaning = PalioParamMeaning.PRIV_ID)
                                                     Long privID, Long blRegionID) throws PalioException {
        // The bind values follow the placeholders in order: region, privilege, current time. A
        // null expire_date never expires. Grouping by p_user_id gives one row per user even when
        // several roles grant the privilege. Rows are ordered by login.
        return instance.getPalioConnector().read(
                    "select p_user_id," +
                        "(select login from p_users where id = urr.p_user_id) as name " +
                    "From P_Users_Roles_Regions urr " +
                    "join p_privs_roles pr on urr.p_role_id = pr.p_role_id " +
                    "Where P_region_Id = ? " +
                        "and pr.P_priv_id = ? " +
                        "and (urr.expire_date is null or urr.expire_date > ?) " +
                    "group by p_user_id " +
                    "order by name",
                    new Object[]{blRegionID, privID, new Date()});
    }


    /**
     * Zwraca liste uzytkownikow w regionie blRegionID
     */
    public final LinkedList getUsersInRegion(Long blRegionID) throws PalioException {
        // Bind order is region, then current time. Grouping yields one row per user however many
        // roles the user holds in the region. Assignments with a null expire_date never expire.
        return instance.getPalioConnector().read(
                    "select p_user_id,"
                    + "(select login from p_users where id = purr.p_user_id) as name "
                    + "From P_Users_Roles_Regions purr Where P_region_Id = ? "
                    + "and (purr.expire_date is null or purr.expire_date > ?) "
                    + "group by p_user_id "
                    + "order by name", new Object[]{blRegionID, new Date()});
    }

    /**
     * Zwraca liste uzytkownikow z rola roleID w regionie blRegionID
     */
    public final LinkedList getUsersWithRoleInRegion(Long roleID, Long blRegionID) throws PalioException {
        // Bind order is region, role, current time, matching the three placeholders. One row per
        // user, ordered by login.
        return instance.getPalioConnector().read(
                    "select p_user_id,"
                    + "(select login from p_users where id = purr.p_user_id) as name "
                    + "From P_Users_Roles_Regions purr where P_region_Id = ? "
                    + "and P_role_id = ? "
                    + "and (purr.expire_date is null or purr.expire_date > ?) "
                    + "group by p_user_id "
                    + "order by name", new Object[]{blRegionID, roleID, new Date()});
    }


    /**
     * Zwraca liste uzytkownikow z rola blRoleID
     */
    public final LinkedList getUsersWithRoleList(Long blRoleID) throws PalioException {
        // Lists users holding the role in any region. Grouping collapses multiple regions to one
        // row per user. Bind order is role, then current time.
        return instance.getPalioConnector().read(
                    "select p_user_id,"
                    + "(select login from p_users where id = purr.p_user_id) as name "
                    + "from p_users_roles_regions purr "
                    + "where p_role_id = ? "
                    + "and (purr.expire_date is null or purr.expire_date > ?) "
                    + "group by p_user_id "
                    + "order by name", new Object[]{blRoleID, new Date()});
    }

    public final Long getExpireSessions(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getExpireSessions();
    }

    public final void setExpireSessions(Long userID, Long sessions) throws PalioException {
        PUser puser = instance.getUser(userID);
        puser.setExpireSessions(sessions);
    }

    public final Long getMaxSessions(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getMaxSessions();
    }

    public final void setMaxSessions(Long userID, Long sessions) throws PalioException {
        PUser puser = instance.getUser(userID);
        puser.setMaxSessions(sessions);
    }

    /**
     * Zwraca liczbę sesji usera userID.
     */
    public final Long getSessionCount(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        // The session count is widened from int and boxed into a Long for the caller.
        return new Long(puser.getSessionsCount());
    }

    /**
     * Returns session timeout defined for the instance.
     * @return instance session timeout.
     */
    public final Long getInstanceSessionTimeout() {
        // The instance-wide value. getSessionTimeout(Long) returns a per-user value.
        return instance.getSessionTimeout();
    }

    /**
     * Returns session timeout of user userID.
     */
    public final Long getSessionTimeout(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getSessionTimeout();
    }

    /**
     * Sets maximum session duration for user userID.
     * @param userID user ID.
     * @param maxSessionDuration maximum session duration.
     */
    public final void setMaxSessionDuration(Long userID, Long maxSessionDuration) throws PalioException {
        PUser puser = instance.getUser(userID);
        puser.setMaxSessionDuration(maxSessionDuration);
    }

    /**
     * Returns maximum session duration of user userID.
     */
    public final Long getMaxSessionDuration(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getMaxSessionDuration();
    }

    /**
     * Sets session timeout for user userID.
     */
    public final void setSessionTimeout(Long userID, Long timeout) throws PalioException {
        PUser puser = instance.getUser(userID);
        puser.setSessionTimeout(timeout);
    }

    /*Ustawia ID regionu bieżącej sesji na newID */
    public final void setSessionRegion(Long newID) throws PalioException {
        // Requires a current session. With none, the first call on ses throws NullPointerException
        // before anything has changed.
        PSession ses = Instance.getCurrent().getSession();
        // Captured before any change so the old region can be put back if the access check below
        // refuses the switch.
        Long oldRegionID = ses.getRegionID();
        // When the session stores its region, the switch is checked against the page being
        // rendered. Otherwise the new region is applied with no access check at all.
        if (instance.isSessionStoreRegion()) {
            // The trial region must be in place before canAccess runs, because the check evaluates
            // the session as it would be in the new region.
            ses.preSetRegionID(newID);
            if (!Instance.getCurrent().getPage().canAccess(ses)) {
                // restore previous region when current page is not accessible in the new one
                ses.preSetRegionID(oldRegionID);
                // Thrown only after the old region is restored, so a refused switch leaves the
                // session exactly as it was.
                throw new PalioException("Insufficient privileges to access current page in target Region");
            }
            // Commits the region only once the page is accessible in it. preSetRegionID on its own
            // only sets the trial value used for the check.
            ses.setRegionID(newID);
        } else {
            ses.setRegionID(newID);
        }

    }

    /**
     * Returns expire date of user userID.
     */
    public final Date getExpireDate(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getExpireDate();
    }

    /**
     * Sets expire date of user.
     * @param userID user ID.
     * @param newDate new expire date.
     */
    public final void setExpireDate(Long userID, Date newDate) throws PalioException {
        PUser puser = instance.getUser(userID);
        puser.setExpireDate(newDate);
    }

    /**
     * Returns date of last successful login of user.
     * @param userID user ID.
     * @return date of last successful login.
     */
    public final Date getLastLogin(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getLastLogin();
    }

    /**
     * Returns date of last failed login of user.
     * @param userID user ID.
     * @return date of last failed login.
     */
    public final Date getLastWrongLogin(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getLastWrongLogin();
    }

    /////////////////////////////////////////////////////
    //
    // ROLES
    //
    /////////////////////////////////////////////////////

    /**
     * Returns list of roles.
     * @return lista obiektów(<tt>{ID (Long), NAME (String)}</tt>)
     */
    public LinkedList getRolesList() throws PalioException {
        return instance.getPalioConnector().getRolesList();
    }

    /**
     * Creates role without parent role.
     * @param roleName role name.
     * @param displayName role display name.
     * @param roleDescription role description.
     * @return ID of created role.
     */
    public Long createRole(String roleName, String displayName, String roleDescription)
            throws PalioException {
        // Creates a role with no parent.
        return createRole(roleName, displayName, roleDescription, null);
    }

    /**
     * Creates role.
     * @param roleName role name.
     * @param displayName role display name.
     * @param roleDescription role description.
     * @param roleParent ID of parent role.
     * @return ID of created role.
     */
    public Long createRole(String roleName, String displayName, String roleDescription, Long roleParent)
            throws PalioException {
        // A null parent creates a top-level role.
        Long id = new PRole(instance, roleParent, roleName, displayName, roleDescription).getID();
        // Cleared after every role change so derived role-privilege data on the instance does not
        // keep the state from before the change.
        instance.clearPrivsToRolesHierarchy();
        return id;
    }

    /**
     * Updates role.
     * @param roleID role ID.
     * @param roleName role name.
     * @param displayName role display name.
     * @param roleDescription role description.
     * @param roleParent ID of parent role.
     */
    public final void updateRole(Long roleID, String roleName, String displayName, String roleDescription, Long roleParent)
            throws PalioException {
        PRole pRole = instance.getRole(roleID);
        // Every field is overwritten, nulls included. To change one field, a caller must pass the
        // current values of the others.
        pRole.setName(roleName);
        pRole.setDisplayName(displayName);
        pRole.setDescription(roleDescription);
        pRole.setParentID(roleParent);
        // Saved before the derived data is cleared, so nothing rebuilt from it sees the old role
        // definition.
        pRole.save();
        instance.clearPrivsToRolesHierarchy();
    }

    /**
     * Deletes role.
     * @param roleID role ID.
     */
    public void deleteRole(Long roleID) throws PalioException {
        // The database row goes first. Only then are this node's cached role and the derived
        // role-privilege data cleared, so anything reloaded afterwards reflects the deletion.
        instance.getPalioConnector().deleteRole(roleID);
        instance.clear(Instance.ROLE, roleID);
        instance.clearPrivsToRolesHierarchy();
        // getCluster may return null. Then only the local cache is cleared. Otherwise the other
        // nodes are told to drop the role too.
        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            cluster.sendClearCache(Instance.ROLE, roleID, true);
        }
    }

    /**
     * Deletes role.
     * @param roleCode role name.
     */
    public void deleteRole(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleCode) throws PalioException {
        // The code is resolved to an ID once, and that ID is used for the delete, the local cache
        // clear and the cluster broadcast.
        Long role = getRole(roleCode);
        instance.getPalioConnector().deleteRole(role);
        instance.clear(Instance.ROLE, role);
        instance.clearPrivsToRolesHierarchy();
        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            cluster.sendClearCache(Instance.ROLE, role, true);
        }
    }

    /////////////////////////////////////////////////////
    //
    // PRIVS
    //
    /////////////////////////////////////////////////////

    /**
     * Returns list of privileges.
     * @return list of objects (<tt>{ID (Long), NAME (String)}</tt>)
     */
    public LinkedList getPrivsList() throws PalioException {
        return instance.getPalioConnector().getPrivsList();
    }

    /**
     * Returns privileges which role has.
     * @param roleID role ID.
     * @return privileges list
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public LinkedList getRolePrivs(Long roleID) throws PalioException {
        // Each row is an Object[] whose index 0 holds the privilege ID, per getPrivsList's
        // comment. Rows the role lacks are removed from that list.
        LinkedList privsList = getPrivsList();
        PRole pRole = instance.getRole(roleID);
        // Removal goes through the iterator. Calling remove on the list during iteration would
        // make the next call to next() throw ConcurrentModificationException.
        for (ListIterator lit = privsList.listIterator(0); lit.hasNext();) {
            Object[] obj = (Object[]) lit.next();
            if (!pRole.hasPriv((Long) obj[0])) {
                lit.remove();
            }
        }
        return privsList;
    }

    /**
     * Returns privileges which role doesn't have.
     * @param roleID role ID.
     * @return privileges list
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public LinkedList getNotRolePrivs(Long roleID) throws PalioException {
        // The exact complement of getRolePrivs. Each privilege lands in one of the two results for
        // the same role.
        LinkedList privsList = getPrivsList();
        PRole pRole = instance.getRole(roleID);
        for (ListIterator lit = privsList.listIterator(0); lit.hasNext();) {
            Object[] obj = (Object[]) lit.next();
            if (pRole.hasPriv((Long) obj[0]))
                lit.remove();
        }
        return privsList;
    }

    /**
     * Creates new privilege in the directory with smallest ID.
     * @param privName privilege name.
     * @param privDescription privilege description.
     * @return ID of created privilege.
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public Long createPriv(String privName, String privDescription)
            throws PalioException {
        // The new privilege is placed under the lowest ID in P_TREE_TYPES.
        Object[] smallestFolder = instance.getPalioConnector().readLine("select MIN(ID) from P_TREE_TYPES");
        if (smallestFolder != null)
            return new PPriv(instance, (Long) smallestFolder[0], privName, privName, privDescription).getID();
        else
            throw new PalioException("There must exist any directory");
    }

    /**
     * Creates new privilege.
     * @param typeID ID of directory.
     * @param privDispName privilege name.
     * @param privName privilege code.
     * @param privDescription privilege description.
     * @return ID of created privilege.
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public Long createPriv(Long typeID, String privDispName, @PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privName, String privDescription)
            throws PalioException {
        return new PPriv(instance, typeID, privDispName, privName, privDescription).getID();
    }

    /**
     * Deletes privilege.
     * @param privID identyfikator.
     */
    public void deletePriv(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID)
            throws PalioException {
        instance.getPalioConnector().deletePriv(privID);
        instance.clear(Instance.PRIV, privID);
        instance.clearPrivsToRolesHierarchy();
        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            cluster.sendClearCache(Instance.PRIV, privID, true);
        }
    }

    /**
     * Deletes privilege.
     * @param privCode privilege code.
     */
    public void deletePriv(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privCode)
            throws PalioException {
        Long priv = getPriv(privCode);
        instance.getPalioConnector().deletePriv(priv);
        instance.clear(Instance.PRIV, priv);
        instance.clearPrivsToRolesHierarchy();
        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            cluster.sendClearCache(Instance.PRIV, priv, true);
        }
    }

    /**
     * Assigns privilege to role.
     * @param roleID role ID.
     * @param privID privilege ID.
     */
    public void addPrivToRole(Long roleID, @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID) throws PalioException {
        // Adding updates the cached role in place and sends a targeted add message. Removal in
        // remPrivFromRole instead evicts the whole role from the cache.
        instance.getPalioConnector().addPrivToRole(roleID, privID);
        PRole role = instance.getRole(roleID);
        if (role != null)
            role.addPriv(privID);
        // Cleared after the role object is updated, so derived role-privilege data does not keep
        // the state from before the grant.
        instance.clearPrivsToRolesHierarchy();
        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            cluster.sendAddPrivToRole(roleID, privID);
        }
    }

    /**
     * Removes privilege from role.
     * @param roleID role ID.
     * @param privID privilege ID.
     */
    public void remPrivFromRole(Long roleID, @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID)
            throws PalioException {
        // The cached role is evicted rather than edited, and the cluster receives a cache-clear
        // message, not a removal message.
        instance.getPalioConnector().remPrivFromRole(roleID, privID);
        instance.clear(Instance.ROLE, roleID);
        instance.clearPrivsToRolesHierarchy();
        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            cluster.sendClearCache(Instance.ROLE, roleID, true);
        }
    }

    /**
     * Does nothing.
     * @deprecated no longer used.
     */
    @Deprecated
    public void rebuildPrivs() throws PalioException {
    }

    /**
     * Returns privilege ID for privilege code.
     * @param privCode privilege code.
     * @return ID .
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public Long getPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privCode)
            throws PalioException {
        // Resolves a privilege code to its ID. getPriv(Long) goes the other way and returns the
        // indexed value as the code.
        return instance.getPriv(privCode).getID();
    }

    /**
     * Returns privilege code for privilege ID.
     * @param privID ID .
     * @return privilege code.
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_CODE)
    public String getPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID)
            throws PalioException {
        return instance.getPriv(privID).getIndexedValue();
    }

    /////////////////////////////////////////////////////
    //
    // ROLES
    //
    /////////////////////////////////////////////////////

    /**
     * Returns role ID for role code.
     * @param roleCode role name.
     * @return role ID.
     */
    public Long getRole(String roleCode) throws PalioException {
        return instance.getRole(roleCode).getID();
    }

    /**
     * Returns role code for role ID.
     * @param roleID role ID.
     * @return role name.
     */
    public String getRole(Long roleID) throws PalioException {
        // The role's indexed value is used as its code. getRole(String) maps it back to the ID.
        return instance.getRole(roleID).getIndexedValue();
    }

    /////////////////////////////////////////////////////
    //
    // REGIONS
    //
    /////////////////////////////////////////////////////

    /**
     * Creates new region.
     * @param regionName region name.
     * @param regionDescription region display name.
     * @param parent ID of parent region.
     * @return ID of new region.
     */
    public Long createRegion(String regionName, String regionDescription, Long parent)
            throws PalioException {
        // The new region goes under the given parent region.
        return new PRegion(instance, parent, regionName, regionDescription).getID();
    }

    /**
     * Deletes region.
     * @param regionID region ID.
     */
    public void deleteRegion(Long regionID) throws PalioException {
        // Unlike role and privilege deletion, no role-privilege data is cleared here. The
        // broadcast uses the two-argument sendClearCache.
        instance.getPalioConnector().deleteRegion(regionID);
        instance.clear(Instance.REGION, regionID);
        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            cluster.sendClearCache(Instance.REGION, regionID);
        }
    }

    /**
     * Returns region ID for region name.
     * @param regionCode region name.
     * @return region ID.
     */
    public Long getRegion(String regionCode) throws PalioException {
        return instance.getRegion(regionCode).getID();
    }

    /**
     * Returns region name for region ID.
     * @param regionID region ID.
     * @return region name.
     */
    public String getRegion(Long regionID) throws PalioException {
        return instance.getRegion(regionID).getIndexedValue();
    }

    /////////////////////////////////////////////////////
    //
    // USER LOCK/UNLOCK
    //
    /////////////////////////////////////////////////////
    public void lockUser(Long userID) throws PalioException {
        // Locks the user through PUser. unlockUser reverses it.
        PUser user = instance.getUser(userID);
        user.lockUser();
    }

    public void unlockUser(Long userID) throws PalioException {
        PUser user = instance.getUser(userID);
        user.unlockUser();
    }

    /**
     * Spelled setStaus. The value is stored through setStatus and read back by getStatus.
     */
    public void setStaus(Long userID, String status) throws PalioException {
        PUser user = instance.getUser(userID);
        user.setStatus(status);
    }

    public String getStatus(Long userID) throws PalioException {
        PUser user = instance.getUser(userID);
        return user.getStatus();
    }

    ////////////////////////////////
    // DEPRECATED METHODS
    ////////////////////////////////
    @Deprecated
    public final Long makeSession() throws PalioException {
        // Kept for callers of the old name. It behaves exactly like createSession().
        return createSession();
    }

    @Deprecated
    public final Long makeSession(Long userID) throws PalioException {
        return createSession(userID);
    }

    @Deprecated
    public final Long makeSession(String userName) throws PalioException {
        return createSession(userName);
    }

    @Deprecated
    public final String login(@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object page, Object URL, String execute)
            throws PalioException {
        // The deprecated login and logout variants only forward to Page with the same arguments.
        return Page.login(page, URL, execute);
    }

    @Deprecated
    public final String login(@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object page, String URL)
            throws PalioException {
        return Page.login(page, URL);
    }

    @Deprecated
    public final String login(@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object page, Object URL)
            throws PalioException {
        return Page.login(page, URL);

    }

    @Deprecated
    public final String login(@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object page)
            throws PalioException {
        return Page.login(page);

    }

    @Deprecated
    public final String logout(@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object page, Object URL, String execute)
            throws PalioException {
        return Page.logout(page, URL, execute);
    }

    @Deprecated
    public final String logout(@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object page, String URL)
            throws PalioException {
        return Page.logout(page, URL);
    }

    @Deprecated
    public final String logout(@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object page, Object URL)
            throws PalioException {
        return Page.logout(page, URL);

    }

    @Deprecated
    public final String logout(@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object page)
            throws PalioException {
        return Page.logout(page);

    }

    @Deprecated
    public final String logout() {
        return Page.logout();

    }

    /* 
     * Zwraca true, gdy sesja o identyfikatorze ID i kluczu KEY jest aktywna
     */
    public final Boolean isSessionActive(Long id, String key) {
        // True exactly when getSession finds a session for this ID and key pair.
        return instance.getSession(id, key) != null;
    }

    /* 
     * Zwraca LinkedList, w której każdy element jest tablicą:
     * new Object[] {ID, KEY, LOGIN_DATE, LOGOUT_DATE, LAST_ACTIVATED, CLIENT_IP}
     */
    public final LinkedList getActiveSessions() {
        Iterator i = instance.getActiveSessions().iterator();
        LinkedList sessions = new LinkedList();
        while (i.hasNext()) {
            PSession session = (PSession) i.next();
            // Each row's field order is fixed as listed in the method comment, and callers index
            // into it by position.
            sessions.add(new Object[]{
                        session.getID(),
                        session.getKey(),
                        session.getLoginDate(),
                        session.getLogoutDate(),
                        session.getLastActivated(),
                        session.getClientIP()});
        }
        return sessions;
    }

    /*
     * Zwraca identyfikator użytkownika z danej sesji
     */
    public final Long userID(Long id, String key) {
        PSession session = instance.getSession(id, key);
        // A non-matching ID and key pair yields null, the same as a guest session.
        return session == null ? null : session.getUserID();
    }

    public final Long userID(Long id) throws PalioException {
        PSession session = instance.getSession(id);
        return session == null ? null : session.getUserID();
    }

    /*
     * Zwraca mapę nagłówków HTTP danej sesji
     */
    public Map getSessionHTTPHeaders(Long sessionID, String sessionKey) throws PalioException {
        PSession session = instance.getSession(sessionID, sessionKey);
        // An unknown ID and key pair is an error here, whereas isSessionActive just returns false.
        if (session == null) {
            throw new PalioException(PResources.get("Module.User.Error.NoSuchSession") + " - sessionID:" + sessionID + ", sessionKey:" + sessionKey);
        }
        return session.getHTTPHeaders();
    }

    /*
     * Ustawia język (locale) dla użytkownika bieżącej sesji
     */
    public void setLocale(String language) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            Long userId = session.getUserID();
            // For a guest session userId is null, and that null is passed to getUser.
            PUser user = instance.getUser(userId);
            user.setLocale(language);
        }
    }

    public Long getRegionID() {
        PSession session = Instance.getCurrent().getSession();
        if (session == null)
            return null;
        return session.getRegionID();
    }
}
