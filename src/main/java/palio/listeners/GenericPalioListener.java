/*
 * Runs a network server that accepts connections, authenticates each one through a "login"
 * request, and then runs the named operations in each request against the connector registered
 * under this listener's name. Each connection gets the shared receive handler when it opens. Every
 * received request goes through dispatchRequest, which calls checkAuthorization and then
 * buildResponse, and sends back a Response. Authenticated connections are kept in a synchronized
 * set, and a connection is removed from it when it closes. If the server cannot be set up during
 * construction, the whole process exits.
 */
package palio.listeners;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import palio.Current;
import palio.Instance;
import palio.PalioAdapter;
import palio.PalioException;
import palio.connectors.Connector;
import palio.connectors.PalioConnectable;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLConnectableExt;
import palio.modules.Palio;
import palio.pelements.PMedia;
import palio.pelements.PObject;
import palio.pelements.PSession;

import torn.netobjects.Connection;
import torn.netobjects.ConnectionEvent;
import torn.netobjects.ConnectionListener;
import torn.netobjects.Logger;
import torn.netobjects.ReceiveHandler;
import torn.netobjects.Request;
import torn.netobjects.Response;
import torn.netobjects.ServerManager;

/**
 * Listener connecting to Connector.
 */
@Deprecated
public final class GenericPalioListener extends PalioListener {

    /**
     * One handler is shared by all connections. Every received object is cast to Request, so a
     * peer that sends any other type makes the cast fail inside the handler.
     */
    protected final ReceiveHandler handler = new ReceiveHandler() {
        public void objectReceived(Connection conn, Object object) {
            dispatchRequest(conn, (Request) object);
        }
    };

    /**
     * Sends the server manager's own messages and throwables to palio.Logger under this instance,
     * with a fixed prefix so they can be told apart from other listeners.
     */
    private final ServerManager manager = new ServerManager(new Logger() {
        public void log(Throwable e) {
            palio.Logger.error(instance, "GenericPalioListener: " + e.getClass().getName() + ": " + e.getMessage(), e);
        }

        public void log(String msg) {
            palio.Logger.info(instance, "GenericPalioListener: " + msg);
        }
    });

    /**
     * Holds the connections that have passed login, so later requests on them skip the credential
     * check. Each add, remove and contains call is synchronized because the set is used by both
     * the connection listener and the receive handler. A reconnecting client must log in again.
     */
    private final Set authConnections = Collections.synchronizedSet(new HashSet());

    /**
     * Credentials for a fixed account, read from the "user" and "password" properties; either may
     * be null. When login is null, every login attempt goes to the database lookup.
     */
    private final String login;
    private final String password;

    public GenericPalioListener(String listener, Instance instance, Properties properties) {
        super(listener, instance, properties);

        login = properties.getProperty("user");
        password = properties.getProperty("password");

        manager.setConnectionType(1);
        // The listener is added before initialize(), so every connection the manager opens
        // afterwards already gets the request handler attached.
        manager.addConnectionListener(new ConnectionListener() {
            public void connectionEvent(ConnectionEvent e) {
                int event = e.getEvent();
                // 1: connection opened, 2: connection closed
                if (event == 1) {
                    // Until the handler is set, requests arriving on a connection are not routed
                    // to dispatchRequest.
                    e.getSource().setReceiveHandler(handler);
                } else if (event == 2) {
                    // Dropping the closed connection keeps the set from holding dead connections.
                    authConnections.remove(e.getSource());
                }
            }
        });
        try {
            // The port is optional; when it is absent, the manager's default is used and then
            // reported in the log line below. A value that is not a number throws
            // NumberFormatException, which the catch treats like a failed initialize.
            String tmp = properties.getProperty("port");
            if (tmp != null) {
                manager.setServicePort(Integer.parseInt(tmp));
            }
            tmp = properties.getProperty("resetCounter");
            if (tmp != null) {
                manager.setResetCounter(Integer.parseInt(tmp));
            }
            // Any Throwable from parsing the properties or starting the manager ends the process
            // with status 1, instead of leaving the instance running without this listener.
            manager.initialize();
            palio.Logger.info("GenericPalioListener: listening for connections to " + instance.getName() + " instance, port " + manager.getServicePort());
        } catch (Throwable e) {
            palio.Logger.error("GenericPalioListener: can't listening in " + instance.getName() + " instance, port " + manager.getServicePort(), e);
            palio.Logger.info("System exiting.");
            System.exit(1);
        }
    }

    /**
     * Returns true at once for a connection that has already authenticated. Otherwise only a
     * "login" request can authenticate. If the login matches the configured account, only the
     * configured password decides and the database is never consulted. For example, with user
     * "admin"/"x", a login of "admin"/"y" fails even if ds_users holds "y" for admin. Two null
     * passwords count as a match in both checks.
     */
    private boolean checkAuthorization(Connection c, Request r) {
        if (authConnections.contains(c)) {
            return true;
        }

        // Any other query on an unauthenticated connection is refused, and dispatchRequest answers
        // it with a failure Response.
        if (!r.getQuery().equals("login")) {
            return false;
        }

        // A login request must carry at least two parameters, login then password, each a String
        // or null. Fewer parameters throw ArrayIndexOutOfBoundsException, and that exception
        // leaves dispatchRequest uncaught.
        Object[] args = r.getParameters();
        String login = (String) args[0];
        String password = (String) args[1];
        if (this.login != null && this.login.equals(login)) {
            if ((password == null && this.password == null) || (this.password != null && this.password.equals(password))) {
                authConnections.add(c);
                return true;
            } else {
                return false;
            }
        }

        try {
            // Looks the user up with a bound parameter. A null or empty row means no such login,
            // and the request is refused.
            Object[] line = instance.getPalioConnector().readLine("select password from ds_users where login=?", new Object[] { login });
            if (line == null || line.length == 0) {
                return false;
            } else {
                if (password == null && line[0] == null) {
                    authConnections.add(c);
                    return true;
                } else if (password != null && line[0] != null && password.equals(new String((byte[]) line[0]))) {
                    authConnections.add(c);
                    return true;
                } else {
                    return false;
                }
            }
        } catch (PalioException e) {
            // A database failure is logged and the login is refused; the exception does not go
            // back to the caller.
            palio.Logger.error(instance, "GenericPalioListener: " + e.getClass().getName() + ": " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Only an IOException from sending is caught here; it leads to logging and closing the
     * connection. Runtime exceptions from checkAuthorization propagate to the receive handler.
     * Exceptions from the requested operation do not reach this method, because buildResponse
     * turns them into failure responses.
     */
    protected void dispatchRequest(Connection connection, Request r) {

        try {

            if (checkAuthorization(connection, r)) {
                // A repeated login on a connection that has already authenticated passes the early
                // membership check, so it gets "Ok" without its credentials being checked again.
                if (r.getQuery().equals("login")) {
                    connection.sendObject(new Response(r.getId(), true, "Ok", "PalioListener", r.getSource()));
                } else {
                    connection.sendObject(buildResponse(r));
                }
            } else {
                // The refusal travels as a failure Response carrying a PalioException, so the peer
                // gets an error for the request rather than a dropped connection.
                connection.sendObject(new Response(r.getId(), false, new PalioException("Connection not authorized."), "PalioListener", r.getSource()));
            }

        } catch (IOException e) {
            // After a failed send the connection is closed, because its link can no longer be
            // relied on to carry responses.
            palio.Logger.info(instance, "GenericPalioListener: Couldn't send response: " + e.getClass().getName() + ": " + e.getMessage());
            connection.close();
        }
    }

    /**
     * Dispatches a request to the matching connector method.
     */
    private Response buildResponse(Request r) {
        // The connector is looked up by this listener's name on every request. The query string
        // selects the operation, and the parameter count or the runtime type of args[0] selects
        // the overload. Every exception, including a ClassCastException when the connector lacks
        // the needed interface or a parameter has the wrong type, is returned as a failure
        // Response. Operations that return nothing leave result null.
        String query = r.getQuery();
        Object[] args = r.getParameters();
        Object result = null;
        try {
            Connector connector = instance.getConnector(name);
            if (query.equals("read")) {
                // Overloads of read are chosen by parameter count: 1 is SQL only, 2 adds bind
                // values, 3 adds a second array, 4 is SQL, Long, Integer and String, and 5 adds
                // bind values in front of those. Any other count uses the six-argument form, so a
                // request with no parameters fails with an index error.
                if (args.length == 1) {
                    result = ((SQLConnectable) connector).read((String) args[0]);
                } else if (args.length == 2) {
                    result = ((SQLConnectable) connector).read((String) args[0], (Object[]) args[1]);
                } else if (args.length == 3) {
                    result = ((SQLConnectable) connector).read((String) args[0], (Object[]) args[1], (Object[]) args[2]);
                } else if (args.length == 4) {
                    result = ((SQLConnectable) connector).read((String) args[0], (Long) args[1], (Integer) args[2], (String) args[3]);
                } else if (args.length == 5) {
                    result = ((SQLConnectable) connector).read((String) args[0], (Object[]) args[1], (Long) args[2], (Integer) args[3], (String) args[4]);
                } else {
                    result = ((SQLConnectable) connector).read((String) args[0], (Object[]) args[1], (Object[]) args[2], (Long) args[3], (Integer) args[4], (String) args[5]);
                }
            } else if (query.equals("readLine")) {
                // A single parameter means SQL only and two add bind values. Any other count takes
                // the three-argument form.
                if (args.length == 1) {
                    result = ((SQLConnectable) connector).readLine((String) args[0]);
                } else if (args.length == 2) {
                    result = ((SQLConnectable) connector).readLine((String) args[0], (Object[]) args[1]);
                } else {
                    result = ((SQLConnectable) connector).readLine((String) args[0], (Object[]) args[1], (Object[]) args[2]);
                }
            } else if (query.equals("write")) {
                // A single String is plain SQL and a single Object[] uses the array overload.
                // Anything else is read as SQL plus bind values.
                if (args.length == 1 && args[0] instanceof String) {
                    result = ((SQLConnectable) connector).write((String) args[0]);
                } else if (args.length == 1 && args[0] instanceof Object[]) {
                    result = ((SQLConnectable) connector).write((Object[]) args[0]);
                } else {
                    result = ((SQLConnectable) connector).write((String) args[0], (Object[]) args[1]);
                }
            } else if (query.equals("dedicatedStart")) {
                ((SQLConnectableExt) connector).dedicatedStart();
            } else if (query.equals("dedicatedStop")) {
                ((SQLConnectableExt) connector).dedicatedStop();
            } else if (query.equals("dedicatedCommit")) {
                ((SQLConnectableExt) connector).dedicatedCommit();
            } else if (query.equals("dedicatedRollback")) {
                ((SQLConnectableExt) connector).dedicatedRollback();
            } else if (query.equals("transactionStart")) {
                ((SQLConnectable) connector).transactionStart();
            } else if (query.equals("transactionStop")) {
                ((SQLConnectable) connector).transactionStop();
            } else if (query.equals("commit")) {
                ((SQLConnectable) connector).commit();
            } else if (query.equals("rollback")) {
                ((SQLConnectable) connector).rollback();
            } else if (query.equals("needWriteLob")) {
                ((SQLConnectable) connector).needWriteLob();
            } else if (query.equals("writeLob")) {
                // Two parameters are SQL and the LOB value. Otherwise the middle parameter is an
                // Object[] of bind values and the third is the value.
                if (args.length == 2) {
                    ((SQLConnectable) connector).writeLob((String) args[0], args[1]);
                } else {
                    ((SQLConnectable) connector).writeLob((String) args[0], (Object[]) args[1], args[2]);
                }
            } else if (query.equals("executePL_SQL")) {
                result = ((SQLConnectable) connector).executePL_SQL((String) args[0], (Object[]) args[1], (Object[]) args[2]);
            } else if (query.equals("executeFunction")) {
                result = ((SQLConnectable) connector).executeFunction((String) args[0], (Object[]) args[1], (String) args[2]);
            } else if (query.equals("executeProcedure")) {
                result = ((SQLConnectable) connector).executeProcedure((String) args[0], (Object[]) args[1], (Object[]) args[2]);
            } else if (query.equals("getSequence")) {
                result = ((SQLConnectable) connector).getSequence((String) args[0]);
            } else if (query.equals("getTreeType")) {
                result = ((PalioConnectable) connector).getTreeType((Long) args[0]);
            } else if (query.equals("getPage")) {
                result = ((PalioConnectable) connector).getPage((Long) args[0]);
            } else if (query.equals("getAllPages")) {
                result = ((PalioConnectable) connector).getAllPages();
            } else if (query.equals("getAllObjects")) {
                result = ((PalioConnectable) connector).getAllObjects();
            } else if (query.equals("getObject")) {
                result = ((PalioConnectable) connector).getObject((Long) args[0]);
            } else if (query.equals("getAllMedia")) {
                result = ((PalioConnectable) connector).getAllMedia();
            } else if (query.equals("getMedia")) {
                result = ((PalioConnectable) connector).getMedia((Long) args[0]);
            } else if (query.equals("putObject")) {
                // The object that arrives in the request is bound to this listener's instance
                // before the connector stores it. putMedia below does the same.
                PObject obj = (PObject) args[0];
                obj.setInstance(instance);
                ((PalioConnectable) connector).putObject(obj);
            } else if (query.equals("putMedia")) {
                PMedia obj = (PMedia) args[0];
                obj.setInstance(instance);
                ((PalioConnectable) connector).putMedia(obj);
            } else if (query.equals("getMimeType")) {
                result = ((PalioConnectable) connector).getMimeType((Long) args[0]);
            } else if (query.equals("getRole")) {
                // A String parameter selects lookup by name, and any other value is cast to Long
                // for lookup by id. getPriv, getRegion and getUser follow the same rule.
                if (args[0] instanceof String) {
                    result = ((PalioConnectable) connector).getRole((String) args[0]);
                } else {
                    result = ((PalioConnectable) connector).getRole((Long) args[0]);
                }
            } else if (query.equals("addRoleToUser")) {
                ((PalioConnectable) connector).addRoleToUser((Long) args[0], (Long) args[1], (Long) args[2], (Date) args[3]);
                result = null;
            } else if (query.equals("removeRoleFromUser")) {
                ((PalioConnectable) connector).removeRoleFromUser((Long) args[0], (Long) args[1], (Long) args[2]);
                result = null;
            } else if (query.equals("getAllPrivs")) {
                result = ((PalioConnectable) connector).getAllPrivs();
            } else if (query.equals("getPriv")) {
                if (args[0] instanceof String) {
                    result = ((PalioConnectable) connector).getPriv((String) args[0]);
                } else {
                    result = ((PalioConnectable) connector).getPriv((Long) args[0]);
                }
            } else if (query.equals("getRegion")) {
                if (args[0] instanceof String) {
                    result = ((PalioConnectable) connector).getRegion((String) args[0]);
                } else {
                    result = ((PalioConnectable) connector).getRegion((Long) args[0]);
                }
            } else if (query.equals("getUser")) {
                if (args[0] instanceof String) {
                    result = ((PalioConnectable) connector).getUser((String) args[0]);
                } else {
                    result = ((PalioConnectable) connector).getUser((Long) args[0]);
                }
            } else if (query.equals("addUser")) {
                ((PalioConnectable) connector).addUser((Long) args[0], (String) args[1], (byte[]) args[2], (Date) args[3],
                        (Date) args[4], (Long) args[5], (Long) args[6]);
                result = null;
            } else if (query.equals("updateUser")) {
                ((PalioConnectable) connector).updateUser((Long) args[0], (String) args[1], args[2]);
                result = null;
            } else if (query.equals("removeUser")) {
                ((PalioConnectable) connector).removeUser((Long) args[0]);
                result = null;
            } else if (query.equals("getFreeUserID")) {
                result = ((PalioConnectable) connector).getFreeUserID();
            } else if (query.equals("getSession")) {
                result = ((PalioConnectable) connector).getSession((Long) args[0]);
            } else if (query.equals("putSession")) {
                ((PalioConnectable) connector).putSession((PSession) args[0]);
                result = null;
            } else if (query.equals("activateSession")) {
                ((PalioConnectable) connector).activateSession((PSession) args[0], (Long) args[1], (String) args[2]);
                result = null;
            } else if (query.equals("setUserSession")) {
                ((PalioConnectable) connector).setUserSession((PSession) args[0]);
                result = null;
            } else if (query.equals("loadSessions")) {
                result = ((PalioConnectable) connector).loadSessions();
            } else if (query.equals("closeSession")) {
                ((PalioConnectable) connector).closeSession((PSession) args[0]);
                result = null;
            } else if (query.equals("addSessionParam")) {
                ((PalioConnectable) connector).addSessionParam((PSession) args[0], (String) args[1], args[2]);
                result = null;
            } else if (query.equals("updateSessionParam")) {
                ((PalioConnectable) connector).updateSessionParam((PSession) args[0], (String) args[1], args[2]);
                result = null;
            } else if (query.equals("getFreeSessionID")) {
                result = ((PalioConnectable) connector).getFreeSessionID();
            } else if (query.equals("visitingPage")) {
                ((PalioConnectable) connector).visitingPage((Long) args[0], (Long) args[1], (Date) args[2]);
                result = null;
            } else if (query.equals("getRolesList")) {
                result = ((PalioConnectable) connector).getRolesList();
            } else if (query.equals("getFreeRoleID")) {
                result = ((PalioConnectable) connector).getFreeRoleID();
            } else if (query.equals("createRole")) {
                Long parentID = null;
                // The parent id is optional. With four parameters it stays null; with five, the
                // fifth is used.
                if (args.length == 5) {
                    parentID = (Long) args[4];
                }
                ((PalioConnectable) connector).createRole((Long) args[0], (String) args[1], (String) args[2], (String) args[3], parentID);
                result = null;
            } else if (query.equals("deleteRole")) {
                ((PalioConnectable) connector).deleteRole((Long) args[0]);
                result = null;
            } else if (query.equals("getPrivsList")) {
                result = ((PalioConnectable) connector).getPrivsList();
            } else if (query.equals("getRolePrivs")) {
                result = ((PalioConnectable) connector).getRolePrivs((Long) args[0]);
            } else if (query.equals("getFreePrivID")) {
                result = ((PalioConnectable) connector).getFreePrivID();
            } else if (query.equals("createPriv")) {
                ((PalioConnectable) connector).createPriv((Long) args[0], (Long) args[1], (String) args[2], (String) args[3], (String) args[4]);
                result = null;
            } else if (query.equals("deletePriv")) {
                ((PalioConnectable) connector).deletePriv((Long) args[0]);
                result = null;
            } else if (query.equals("addPrivToRole")) {
                ((PalioConnectable) connector).addPrivToRole((Long) args[0], (Long) args[1]);
                result = null;
            } else if (query.equals("remPrivFromRole")) {
                ((PalioConnectable) connector).remPrivFromRole((Long) args[0], (Long) args[1]);
                result = null;
            } else if (query.equals("lockUser")) {
                ((PalioConnectable) connector).lockUser((Long) args[0]);
                result = null;
            } else if (query.equals("unlockUser")) {
                ((PalioConnectable) connector).unlockUser((Long) args[0]);
                result = null;
            } else if (query.equals("getFreeRegionID")) {
                result = ((PalioConnectable) connector).getFreeRegionID();
            } else if (query.equals("createRegion")) {
                ((PalioConnectable) connector).createRegion((Long) args[0], (String) args[1], (String) args[2], (Long) args[3]);
                result = null;
            } else if (query.equals("deleteRegion")) {
                ((PalioConnectable) connector).deleteRegion((Long) args[0]);
                result = null;
            } else if (query.equals("loadConfig")) {
                result = ((PalioConnectable) connector).loadConfig();
            } else if (query.equals("setConfig")) {
                ((PalioConnectable) connector).setConfig((String) args[0], (String) args[1]);
                result = null;
            } else if (query.equals("updateDatabase")) {
                ((PalioConnectable) connector).updateDatabase((Properties) args[0]);
                result = null;
            } else if (query.equals("invoke")) {
                // The module call runs with a Current for this instance set. It is cleared in
                // finally, so a failing call does not leave it set.
                Instance.setCurrent(new Current(instance));
                try {
                    // The parameters are the module name, the method name and its argument array,
                    // and the call goes through the "palio" module's invoke.
                    result = ((Palio) instance.getModule("palio")).invoke(instance.getModule((String) args[0]), (String) args[1], null, (Object[]) args[2]);
                } finally {
                    Instance.setCurrent(null);
                }
            } else if (query.equals("invokeObject")) {
                try {
                    // The object is run by instance name through PalioAdapter; the finally then
                    // clears any Current left set on this thread.
                    result = PalioAdapter.executeObject(instance.getName(), (String) args[0], (Object[]) args[1]);
                } finally {
                    Instance.setCurrent(null);
                }
            } else if (query.equals("refresh")) {
                // Does no work and simply answers "OK".
                result = "OK";
            } else {
                // An unknown query becomes a failure Response through the catch below, naming both
                // the query and this listener.
                throw new PalioException("No method " + query + " in " + name + " in PalioConnector!");
            }
        } catch (Exception e) {
            // The exception object itself becomes the response payload, with the success flag
            // false.
            return new Response(r.getId(), false, e, "PalioListener", r.getSource());
        }
        // The request id and source are copied into the reply so the peer can match it to its
        // request.
        return new Response(r.getId(), true, result, "PalioListener", r.getSource());
    }

    /**
     * Info summary of this listener.
     */
    @Override
    public String info() {
        // Adds the manager's current connection count to the base summary of name and class.
        return new StringBuffer(128).append(super.info()).append(" count: ").append(manager.getConnectionCount()).toString();
    }

    /**
     * Close this listener.
     */
    @Override
    public void close() {
        // The set is emptied before the manager shuts down, so no connection still counts as
        // authenticated afterwards.
        authConnections.clear();
        manager.shutdown();
    }
}
