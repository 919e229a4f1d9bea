package palio.connectors;

import palio.PalioException;

/**
 * This class is prepared for internal use by PooledConnector and its user class.
 * It wraps a single database connection kept in the connection pool, which can be
 * reused by other logical users.
 *
 * @see PooledConnector
 */
abstract class PooledConnection {

    /**
     * Back reference to connector managing connection life cycle.
     */
    protected final PooledConnector connector;

    /**
     * Constant log text prepared for closing jdbc database connection, base on connector name.
     */
    protected final String closingString;
    /**
     * Information that this jdbc database connection is a dedicated connection.
     */
    protected boolean dedicated;
    /**
     * Information if this jdbc database connection is still available.
     */
    private boolean opened;
    /**
     * Simple counter to meet pool settings defining manglement of jdbc database connections.
     */
    private int counter;
    /**
     * Time stamp of last use of this jdbc database connection.
     */
    private long lastUsed;
    /**
     * Time stamp of opening this jdbc database connection.
     */
    private long started;
    /**
     * Local logging configuration of <code>PooledConnection</code>
     */
    private ConnectorLogConfiguration configuration;

    /**
     * Constructs this class with necessary entities provided by connector.
     *
     * @param connector Connector providing necessary data for this type of connection.
     */
    PooledConnection(PooledConnector connector) {
        this.connector = connector;
        closingString = "evvoTix - " + connector.getInstance().getName() + " - Closing connection " + connector.getName();
    }

    /**
     * Method initializes current variables. The connection is marked as open and not
     * dedicated, the usage counter is reset and the start and last use times are set
     * to the current time.
     *
     * @see PooledConnector
     *
     * @return <code>this</code> object to chain initialization and getting connection.
     */
    PooledConnection init() {
        opened = true;
        dedicated = false;
        counter = 0;
        started = System.currentTimeMillis();
        lastUsed = started;
        return this;
    }

    /**
     * Getter of local logging configuration.
     *
     * @return Local logging configuration.
     */
    public ConnectorLogConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Setter of local logging configuration.
     *
     * @param configuration Local logging configuration to set for jdbc database connection.
     */
    public void setConfiguration(ConnectorLogConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Returns current connector which manages life jecylce of this jdbc database connection.
     *
     * @return Current PooledConnector controling usage of jdbc database connection.
     */
    PooledConnector getConnector() {
        return connector;
    }

    /**
     * Checks if this jdbc database connection is a dedicated jdbc database connection.
     *
     * @return Boolean value <code>true</code> means that database connection is set to be
     *          dedicated, <code>false</code> means that it is possible to use this connection
     *          also by others.
     */
    boolean isDedicated() {
        return dedicated;
    }

    /**
     * Method return information of this jdbc database connection avaiability.
     *
     * @return <code>true</code> if avaiable or <code>false</code> otherwise.
     */
    boolean isOpen() {
        return opened;
    }

    /**
     * Asks the connector to refresh this jdbc database connection.
     */
    final void refresh() throws Exception {
        connector.refreshConnection(this);
    }

    /**
     * Method calls connector to release current database connection in parallel synchronize threads considerations.
     */
    protected abstract void closeParaller();

    /**
     * Method calls connector to close current database connection in release normally.
     */
    protected abstract void closeNormal();

    /**
     * Method for setting currently used jdbc database connection to be just a dedicated connection.
     *
     * @throws PalioException If there are some problems on jdbc database connection level.
     */
    protected abstract void setDedicated() throws PalioException;

    /**
     * Method resigning from using methods on jdbc database connection as dedicated.
     */
    protected abstract void unsetDedicated();

    /**
     * Abstract method for resign from using methods on jdbc database connection as dedicated.
     */
    protected abstract void resetExtend();

    /**
     * Resets the state of this jdbc database connection by calling <code>resetExtend()</code>.
     */
    final void reset() {
        resetExtend();
    }

    /**
     * Method used to inform current PoolConenction that this connection is going to be
     * closed in parallel mode, and the counter keeping information about occupied
     * connections should be decreased by one. Information that this connection is
     * already closed is also set.
     */
    final void close() {
        opened = false;
        connector.allConnections.getAndDecrement();
        // Wake up a thread waiting for a free connection
        if (connector.maxConnections != Integer.MAX_VALUE && connector.freeList.isEmpty()) {
            synchronized (connector.freeList) {
                connector.freeList.notify();
            }
        }
        closeParaller();
    }

    /**
     * Method used to inform current PoolConnection that this connection is going to be
     * closed in normal mode. Information that this connection is already closed is also set.
     */
    final void massClose() {
        opened = false;
        closeNormal();
    }

    /**
     * Records a use of this connection: increases the usage counter and updates the last use time.
     */
    protected void makeUse() {
        counter++;
        lastUsed = System.currentTimeMillis();
    }

    /**
     * Method returns the exact time of this connection last usage.
     *
     * @return Last usage time in milliseconds.
     */
    final long lastUsed() {
        return lastUsed;
    }

    /**
     * Method checks if this connection should be closed in comparison to current rules. It
     * uses possible connection configuration: maximum allowed liveness of a connection and
     * the maximum allowed number of time this connection was actually already used.
     *
     * @param now Long value of current time in milliseconds to realize decision.
     * @return <code>true</code> if this connection seems to be too old or overused.
     */
    final boolean shouldClose(long now) {
        if (connector.maxLifeTime > 0L && connector.maxLifeTime < (now - started)) {
            return true;
        }
        if (connector.maxUseCount > 0 && counter >= connector.maxUseCount) {
            return true;
        }
        return false;
    }
}
