/*
 * Connects to a remote service through torn.netobjects rather than a local database. The URL gives
 * host, port and remote instance, and the properties give optional credentials and a socket
 * timeout. Pooled connections come from the shared ClientManager and are authorized with a "login"
 * request before use. sendRequest borrows a pooled connection, sends one named request, retries
 * once after an I/O failure, and hands the connection back on every path.
 */
package palio.connectors;

import java.io.IOException;
import java.util.Properties;

import palio.PalioException;

import torn.netobjects.ClientManager;
import torn.netobjects.Connection;
import torn.netobjects.Logger;
import torn.netobjects.Request;
import torn.netobjects.Response;

public class RemoteConnector extends PooledConnector {

    protected String host = null;
    protected String remoteInstance = null;
    protected int port = -1;
    protected final String login, password;
    /**
     * Every connection this connector opens comes from this manager; its logger prefixes messages
     * with the class name and sends them to this connector's logError and log.
     */
    protected final ClientManager manager = new ClientManager(
            new Logger() {
                @Override
                public void log(Throwable e) {
                    logError("RemoteConnector: " + e.getMessage(), e);
                }

                @Override
                public void log(String msg) {
                    RemoteConnector.this.log("RemoteConnector: " + msg);
                }
            });

    public RemoteConnector(String url, Properties properties) {
        super(url, properties);
        parseURL(url);
        this.login = properties.getProperty("user");
        this.password = properties.getProperty("password");
        String timeout = properties.getProperty("timeout");
        if (timeout != null) {
            // The property value is multiplied by 1000 before being passed on, so "30" becomes
            // 30000; a non-numeric value throws NumberFormatException out of the constructor.
            manager.setSocketTimeout(Integer.parseInt(timeout) * 1000);
        }
        manager.setConnectionType(0);
        manager.setAddress(host, port);

    }

    @Override
    protected PooledConnection newConnection(PooledConnection conn) throws PalioException {
        try {
            Connection connection = manager.createConnection();
            try {
                // A failed authorization closes the new link before rethrowing, so a rejected
                // login does not leave it open.
                authorizeConnection(connection);
            } catch (PalioException e) {
                connection.close();
                throw e;
            }
            // A non-null argument is an existing wrapper being refilled with a new link, so it
            // keeps its identity; otherwise a fresh wrapper is built.
            if (conn != null) {
                ((NetobjectsConnection) conn).init(connection);
                return conn;
            } else {
                return new NetobjectsConnection(this).init(connection);
            }
        } catch (IOException e) {
            throw getLogConfiguration().createException(e);

        }
    }

    @Override
    void refreshConnection(PooledConnection connection) throws PalioException, IOException {
        Response resp = (Response) ((NetobjectsConnection) connection).getConnection().sendObject(new Request(null, "refresh", null, null, name));
        Object result = resp.getResult();
        if (!result.equals("OK")) {
            throw getLogConfiguration().createException(new Exception("Answer wasn't OK: " + result));
        }
    }

    protected static boolean acceptsURL(String URL) {
        return URL.startsWith("remote://");
    }

    protected void parseURL(String URL) {
        String[] splitted = URL.split("[:/]");
        host = splitted[3];
        port = Integer.parseInt(splitted[4]);
        remoteInstance = splitted[5];
    }

    protected void authorizeConnection(Connection connection) throws PalioException {
        // Without a user property, no login request is sent and the connection is used as created.
        if (login == null) {
            return;
        }
        ConnectorLogConfiguration configuration = getLogConfiguration();
        long before = configuration.isTraceRead() ? System.currentTimeMillis() : 0L;

        try {
            // The login targets the remote instance with ":PalioConnector" appended, while other
            // requests target this connector's name.
            Response r = (Response) connection.sendObject(new Request(null, "login", new String[]{login, password}, null, remoteInstance + ":PalioConnector"));
            if (!r.wasSuccessful()) {
                throw configuration.createException(new Exception("Authorization failed"));
            }
        } catch (IOException e) {
            logError("Authorization Error", e);
            throw configuration.createException(e);
        } finally {
            if (configuration.isTraceRead()) {
                // This runs in finally, so failed logins are timed too, but only when read tracing
                // is on.
                log("AUTHORIZATION", null, 0, 0, -1, System.currentTimeMillis() - before, null);
            }
        }
    }

    private Object sendInternalRequest(Connection connection, String query, Object[] args) throws PalioException, IOException {
        Response resp = (Response) connection.sendObject(new Request(null, query, args, null, name));
        Object result = resp.getResult();
        if (resp.wasSuccessful()) {
            return result;
        }
        // On failure the response result carries the remote error, and it must be a Throwable for
        // this cast to succeed.
        throw getLogConfiguration().createException((Throwable) result);
    }

    protected Object sendRequest(String query, Object... args) throws PalioException {
        ConnectorLogConfiguration configuration = getLogConfiguration();
        long before = configuration.isTraceRead() ? System.currentTimeMillis() : 0L;
        NetobjectsConnection conn = null;
        try {
            conn = (NetobjectsConnection) getConnection();
            return sendInternalRequest(conn.getConnection(), query, args);
        } catch (IOException ex) {
            logError("Making reconnect", ex);
            // There is only one retry: reconnect supplies the connection for it, and a second I/O
            // failure closes that connection and gives up.
            conn = (NetobjectsConnection) reconnect(conn, ex);
            try {
                return sendInternalRequest(conn.getConnection(), query, args);
            } catch (IOException e1) {
                conn.close();
                throw configuration.createException(e1);
            }
        } finally {
            // This runs on every path, including after close and after a PalioException from the
            // remote side, so the borrowed connection is always handed back.
            putConnection(conn);
            if (configuration.isTraceRead()) {
                log(query, args, 0, 0, -1, System.currentTimeMillis() - before, null);
            }
        }
    }

    public Object invoke(final String moduleName, final String methodName, final Object[] args) throws PalioException {
        // The varargs call packs moduleName, methodName and the whole args array as three
        // elements, so args arrives nested rather than spread.
        return sendRequest("invoke", moduleName, methodName, args);
    }

    public Object invokeObject(final String objectCode, final Object[] args) throws PalioException {
        return sendRequest("invokeObject", objectCode, args);
    }
}
