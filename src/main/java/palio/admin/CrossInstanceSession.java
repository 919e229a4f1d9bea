/*
 * Tracks in the current session which instances, and whether the server admin area, the user has
 * logged into, holding each login as a role tied to a region ID. The two login methods first look
 * for the role in the session and return at once if it is there. Otherwise they authorize, against
 * the target instance's user tables or through the server's admin check, and store the role only
 * on success. logout clears the whole session. getSession creates a session when none exists, and
 * getRegion builds a PRegion when the region lookup throws.
 */
package palio.admin;

import java.util.LinkedList;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.PalioServer;
import palio.pelements.PRegion;
import palio.pelements.PSession;
import palio.resources.PResources;
import palio.util.Passwords;

import torn.omea.utils.JavaUtils;

public class CrossInstanceSession implements Constants {

    /**
     * A server login is the LONG_TWO role in the region named "_Admin" of the current instance,
     * not of any remote one.
     */
    public static boolean isUserLoggedToServer() throws PalioException {
        return getSession().hasRole(LONG_TWO, getRegion("_Admin"));
    }

    public static boolean isUserLoggedToInstance(String instance) throws PalioException {
        return getSession().hasRole(LONG_ONE, getRegion(instance));
    }

    /**
     * Returns true without checking credentials when the role is already present and false when
     * authorization fails. Authorization can also throw for a locked account or for a user without
     * the designer role.
     */
    public static boolean logToInstance(String instance, String user,
            String password) throws PalioException {
        long region = getRegion(instance);
        if (getSession().hasRole(LONG_ONE, region))
            return true;
        if (!authorizeInstanceUser(instance, user, password))
            return false;
        // The role is stored only after authorization succeeds, so any later call for the same
        // instance returns before reaching the database.
        getSession().putRole(LONG_ONE, region, null);
        return true;
    }

    public static boolean logToServer(String user, String password) throws PalioException {
        long region = getRegion("_Admin");
        if (getSession().hasRole(LONG_TWO, region))
            return true;
        if (!authorizeServerUser(user, password))
            return false;
        getSession().putRole(LONG_TWO, region, null);
        return true;
    }

    /**
     * When the current request has no session, one is created with createSession(null) and then
     * read back.
     */
    private static PSession getSession() throws PalioException {
        Current current = Instance.getCurrent();
        PSession session = current.getSession();
        if (session == null) {
            current.createSession(null);
            session = current.getSession();
        }
        return session;
    }

    /**
     * If the lookup by name throws, a new PRegion is built with the name passed as both name
     * arguments, and its ID is used.
     */
    private static long getRegion(String region) throws PalioException {
        Instance instance = Instance.getCurrent().getInstance();
        try {
            return instance.getRegion(region).getID();
        } catch (PalioException e) {
            return new PRegion(instance, null, region, region).getID();
        }
    }

    private static boolean authorizeInstanceUser(String instance, String user, String password)
            throws PalioException {
        Instance remoteInstance = PalioServer.getInstance(instance);
        if (remoteInstance == null)
            return false;

        // Columns come back in the order id, password, first_name, last_name, locked. Only index 0
        // (id), 1 (password) and 4 (locked) are read below.
        Object[] line = remoteInstance.getPalioConnector().readLine(
                "select id, password, first_name, last_name, locked from ds_users where login=?",
                new Object[]{user});

        if (line == null || line.length == 0)
            return false;

        assert line.length == 5;
        byte[] expected = (byte[]) line[1];

        // The plain password is masked with the remote instance's settings before it is compared
        // with the stored bytes. The lock flag is checked only after the password matches.
        if (!JavaUtils.comparePasswords(Passwords.maskPassword(password, remoteInstance), expected))
            return false;

        // A locked account with a correct password throws instead of returning false.
        if ("Y".equals(line[4]))
            throw new PalioException(PResources.get("services/user-locked"));

        LinkedList roles = remoteInstance.getPalioConnector().read(
                "select system_id from ds_roles where ds_user_id = ?", new Object[]{line[0]});
        // Each row is an Object[] whose first column is system_id, and any row equal to "designer"
        // grants the login.
        for (Object role : roles) {
            if ("designer".equals(((Object[]) role)[0]))
                return true;
        }

        // A valid, unlocked user without that role also throws rather than returning false.
        throw new PalioException("Selected designer user doesn't have designer role");
    }

    private static boolean authorizeServerUser(String user, String password) throws PalioException {
        return PalioServer.authorizeAdmin(user, password);
    }

    public static void logout() throws PalioException {
        getSession().clearAll();
    }
}
