/*
 * Serializable request answered by one machine; query computes the reply sent back.
 */
package palio.cluster;

import java.io.Serializable;

/**
 *  Interfejs zapytania.
 *
 */

public abstract class ClusterQuery implements Serializable {
    private static final long serialVersionUID = 6687145035808564485L;

    public abstract Object query(Cluster cluster);
}
