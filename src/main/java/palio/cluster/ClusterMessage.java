/*
 * Serializable unit sent to every neighbour; execute applies it to the receiving Cluster.
 */
package palio.cluster;

import java.io.Serializable;

/**
 *  Interfejs pojedynczej wiadomosci.
 *
 */

public abstract class ClusterMessage implements Serializable {
    private static final long serialVersionUID = 5848602580219374060L;

    public abstract void execute(Cluster cluster);
}
