/*
 * Holds one pooled JDBC connection for SQLConnector and tracks in notCommited whether work may be
 * pending since it was handed out or last committed. Dedicated mode turns auto-commit off, and
 * leaving it rolls back pending work and restores auto-commit. An SQL failure while resetting
 * closes the wrapper instead of propagating. Closing rolls back first when dedicated, either
 * inline or on a daemon thread.
 */
package palio.connectors;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import palio.PalioException;

/**
 * This class encapsulate jdbc connection to database.
 */
class SQLConnection extends PooledConnection {

    private Connection conn;

    protected final SQLConnector connector;
    /**
     * This property is true when User had taken connection and no commit was done after that.
     */
    private boolean notCommited;

    SQLConnection(SQLConnector connector) {
        super(connector);
        this.connector = connector;
    }

    SQLConnection init(Connection conn) {
        super.init();
        this.conn = conn;
        this.notCommited = true;
        return this;

    }

    @Override
    protected void resetExtend() {
        try {
            if (!conn.getAutoCommit()) {
                // not in automatic commit mode, so pending work is rolled back
                conn.rollback();
                conn.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            // A connection whose state cannot be restored is closed rather than left in an unknown
            // transaction state.
            close();
        }
    }

    Connection getConnection() {
        return conn;
    }

    protected void commit() throws SQLException {
        conn.commit();
        notCommited = false;
    }

    protected void rollback() throws SQLException {
        conn.rollback();
        notCommited = false;
    }

    @Override
    protected void makeUse() {
        super.makeUse();
        this.notCommited = true;
    }

    @Override
    protected void setDedicated() throws PalioException {
        try {
            conn.setAutoCommit(false);
            // Nothing counts as pending at the moment dedication starts, and dedicated is set only
            // after auto-commit was switched off successfully.
            notCommited = false;
            dedicated = true;
        } catch (SQLException e) {
            throw PalioException.putException(e);
        }
    }

    @Override
    protected void unsetDedicated() {
        try {
            // Rolls back unless commit or rollback ran since init or makeUse last set the flag.
            if (notCommited) {
                rollback();
            }
            conn.setAutoCommit(true);
            dedicated = false;
        } catch (SQLException e) {
            close();
        }
    }

    private void close(Connection c, Statement s, boolean isDed) {
        if (isDed) {
            try {
                c.rollback();
            } catch (Throwable ign) {
            }
        }
        try {
            c.close();
        } catch (Throwable ign) {
        }
    }

    @Override
    protected void closeNormal() {
        close(conn, null, isDedicated());
    }

    @Override
    protected void closeParaller() {
        new Thread(closingString) {
            // The connection and the dedication flag are captured when the thread is built, so
            // later changes to this wrapper do not affect what gets closed.
            private final Connection c = conn;
            private final boolean isDed = isDedicated();

            {
                // As a daemon the thread does not keep the JVM running, and it starts from the
                // initializer right after construction.
                setDaemon(true);
                start();
            }

            @Override
            public void run() {
                close(c, null, isDed);
            }
        };
    }
}
