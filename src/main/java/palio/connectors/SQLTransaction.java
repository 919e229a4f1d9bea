/*
 * Keeps one nesting-aware transaction per thread in a ThreadLocal, grouping the
 * DedicatedConnectionSupport connectors that join it. Each start either creates the thread's
 * transaction at level 1 or raises its level, and each stop lowers it. Only the stop that brings
 * the level to zero runs finish and clears the slot, and commit and rollback act only at level 1.
 * Starts and stops must be paired on the same thread.
 */
package palio.connectors;

import java.util.HashSet;
import java.util.Set;

import palio.Logger;
import palio.PalioException;

public class SQLTransaction {

    private static final ThreadLocal<SQLTransaction> sqlTransactions = new ThreadLocal<SQLTransaction>();

    /**
     * Only looks up the current thread's transaction; it never creates one.
     */
    static public SQLTransaction get() throws PalioException {
        SQLTransaction t = sqlTransactions.get();
        if (t != null) {
            return t;
        }
        throw new PalioException("Transaction hasn't been started.");
    }

    /**
     * Nested starts reuse the instance: start, start, stop, stop takes the level 1, 2, 1, 0, and
     * only the last stop finishes it.
     */
    static public SQLTransaction start() {
        SQLTransaction t = sqlTransactions.get();
        if (t == null) {
            t = new SQLTransaction();
            sqlTransactions.set(t);
        } else {
            t.increaseLevel();
        }
        return t;
    }

    static public SQLTransaction start(final DedicatedConnectionSupport connector) throws PalioException {
        SQLTransaction t = SQLTransaction.start();
        // If adding the connector throws, the finally block calls stop to undo this start's level
        // step.
        boolean added = false;
        try {
            t.addConnector(connector);
            added = true;
        } finally {
            if (!added) {
                SQLTransaction.stop();
            }
        }
        return t;
    }

    static public SQLTransaction start(final DedicatedConnectionSupport... connectors) throws PalioException {
        SQLTransaction t = SQLTransaction.start();
        boolean added = false;
        try {
            t.addConnector(connectors);
            added = true;
        } finally {
            if (!added) {
                SQLTransaction.stop();
            }
        }
        return t;
    }

    static public void stop() throws PalioException {
        SQLTransaction t = sqlTransactions.get();
        if (t != null) {
            // At zero the outermost block has ended, so the connectors are stopped and the slot is
            // cleared, and the next start builds a fresh instance.
            if (t.decreseLevel() == 0) {
                t.finish();
                sqlTransactions.set(null);
            }
        } else {
            throw new PalioException("Transaction hasn't been started.");
        }
    }
    private int level = 1;
    /**
     * Set membership lets a connector join at most once, so dedicatedStart runs only on its first
     * add.
     */
    private final Set<DedicatedConnectionSupport> connectors = new HashSet<DedicatedConnectionSupport>();

    private SQLTransaction() {
    }

    public void addConnector(final DedicatedConnectionSupport connector) throws PalioException {
        if (!connectors.contains(connector)) {
            connector.dedicatedStart();
            connectors.add(connector);
        }
    }

    public void addConnector(final DedicatedConnectionSupport... connectors) throws PalioException {
        for (DedicatedConnectionSupport c : connectors) {
            if (!this.connectors.contains(c)) {
                c.dedicatedStart();
                this.connectors.add(c);
            }
        }
    }

    /**
     * An error from one connector is logged and does not keep the others from being stopped.
     */
    public void finish() {
        for (DedicatedConnectionSupport connector : connectors) {
            try {
                connector.dedicatedStop();
            } catch (Throwable ex) {
                Logger.warn("Error during closing transaction on connector", ex);
            }
        }
    }

    public void increaseLevel() {
        level++;
    }

    public int decreseLevel() {
        return --level;
    }

    public int getLevel() {
        return level;
    }

    public void commit() throws PalioException {
        // At level 2 or deeper this does nothing, which leaves the decision to the outermost
        // block.
        if (level == 1) {
            for (DedicatedConnectionSupport connector : connectors) {
                connector.dedicatedCommit();
            }
        }
    }

    public void rollback() throws PalioException {
        if (level == 1) {
            for (DedicatedConnectionSupport connector : connectors) {
                connector.dedicatedRollback();
            }
        }
    }
}
