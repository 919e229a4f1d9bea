/*
 * Keeps one ClusterNeighbour per registered server and fans traffic out to them: sendMessage
 * queues a message on every neighbour, while sendQuery asks neighbours one at a time until one
 * gives a non-null answer.
 */
package palio.cluster;

import java.util.Iterator;
import java.util.LinkedList;

import palio.Logger;

/**
 *  Dyspozytor wiadomości Klastra.
 *
 */

public class ClusterDispatcher {
    private final Cluster cluster;
    private final String password;

    public ClusterDispatcher(Cluster cluster, String password) {
        this.cluster = cluster;
        this.password = password;
    }

    /**
     * Neighbours in the order addServer registered them; sendQuery tries them in this order.
     */
    private final LinkedList queues = new LinkedList();

    public void addServer(String host, int port) {
        cluster.getLogger().info("Machine added to cluster: " + host + ':' + port);
        queues.add(new ClusterNeighbour(cluster.getInstance(), host, port, password));
    }

    void sendMessage(ClusterMessage message) {
        for (Iterator neighbours = queues.iterator(); neighbours.hasNext();) {
            ClusterNeighbour neighbour = (ClusterNeighbour) neighbours.next();
            neighbour.sendMessage(message);
        }
    }

    /**
     * Null answers and exceptions both move on to the next neighbour, so the first non-null answer
     * wins; with no neighbours, or none answering, it logs an error and returns null.
     */
    Object sendQuery(ClusterQuery query) {
        for (Iterator neighbours = queues.iterator(); neighbours.hasNext();) {
            ClusterNeighbour neighbour = (ClusterNeighbour) neighbours.next();
            try {
                Object ret = neighbour.sendQuery(query);
                if (ret == null)
                    continue;
                return ret;
            } catch (Exception e) {
                // W przypadku błędu pytamy kolejną maszynę
            }
        }
        Logger.getLogger(cluster.getInstance(), "cluster").error("ClusterDispatcher: No machine can answer the query");
        return null;
    }
}
