/*
 * Runs cluster messages one at a time, in arrival order, on a single background thread started by
 * the constructor, while queries run directly on the caller's thread. Callers add messages under
 * the queue's lock and wake the worker, which waits whenever the queue is empty.
 */
package palio.cluster;

import java.util.LinkedList;

import torn.omea.utils.Threads;

/**
 *  Przetwarzacz wiadomości Klastra.
 *
 */

public class ClusterProcessor {
    private final LinkedList messageQueue = new LinkedList();

    private final Cluster cluster;

    /**
     * Set only on the worker thread; any other thread reads null, which isClusterThread treats as
     * false.
     */
    private static final ThreadLocal<Boolean> clusterThread = new ThreadLocal<Boolean>();

    public static boolean isClusterThread() {
        Boolean b = clusterThread.get();
        return b != null && b;
    }

    public ClusterProcessor(Cluster cluster) {
        this.cluster = cluster;
        startMessageProcessor();
    }

    private void startMessageProcessor() {
        Threads.startAsynchronous("evvoTix - Cluster message processor ", true,
        new Runnable() {
            public void run() {
                clusterThread.set(true);
                while (true) {
                    ClusterMessage message;
                    synchronized (messageQueue) {
                        if (messageQueue.isEmpty()) {
                            try {
                                messageQueue.wait();
                            } catch (InterruptedException e) {
                            }
                            // After waking or being interrupted, the loop checks emptiness again
                            // rather than assuming a message arrived.
                            continue;
                        }
                        message = (ClusterMessage) messageQueue.remove(0);
                    }
                    try {
                        message.execute(cluster);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
                                    );
    }

    public void processMessage(ClusterMessage message) {
        synchronized (messageQueue) {
            messageQueue.add(message);
            messageQueue.notifyAll();
        }
    }

    /**
     * Bypasses the queue, so the result does not wait for messages still queued.
     */
    public Object processQuery(ClusterQuery query) {
        return query.query(cluster);
    }
}
