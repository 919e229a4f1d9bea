/*
 * Represents one remote cluster machine and delivers messages to it in order on a dedicated
 * thread. sendMessage only appends to a queue and wakes that thread, which takes messages one at a
 * time and writes each over a channel kept open between messages, waiting for an "OK" reply. If
 * the kept channel fails, one new channel is opened and the message is tried once more; a message
 * that still fails is logged and dropped. Queries bypass the queue and use a short-lived
 * connection on the caller's thread.
 */
package palio.cluster;

import java.io.IOException;
import java.util.LinkedList;

import palio.Instance;

import torn.netobjects.ClientManager;
import torn.netobjects.Logger;
import torn.netobjects.ObjectChannel;
import torn.omea.utils.Threads;

/**
 *  Reprezentuje inną maszynę Klastra.
 *
 */

public class ClusterNeighbour {
    private final Instance instance;
    private final String password;
    /**
     * FIFO of pending ClusterMessage objects; its own monitor guards it and signals the dispatcher
     * thread.
     */
    private final LinkedList messageQueue = new LinkedList();
    /**
     * Holds the host and port for the persistent message channel; sendQuery copies that address
     * into its own manager.
     */
    final ClientManager manager = new ClientManager(new Logger() {
        public void log(Throwable t) {
            palio.Logger.getLogger(ClusterNeighbour.this.instance, "cluster").error("ClusterNeighbour: " + t.getMessage(), t);
        }

        public void log(String msg) {
            palio.Logger.getLogger(ClusterNeighbour.this.instance, "cluster").info("ClusterNeighbour: " + msg);
        }
    });

    public ClusterNeighbour(Instance instance, String host, int port, String password) {
        this.instance = instance;
        this.password = password;
        manager.setAddress(host, port);
        startDispatcher();
    }

    public void sendMessage(ClusterMessage message) {
        synchronized (messageQueue) {
            messageQueue.add(message);
            messageQueue.notifyAll();
        }
    }

    /**
     * Opens a separate connection per query, sends {password, query} and returns the raw reply;
     * channel and manager are closed in finally even on failure, and exceptions reach the caller.
     * Queued messages not yet delivered are not waited for.
     */
    public Object sendQuery(ClusterQuery query)
    throws Exception {
        ClientManager manager = new ClientManager(new Logger() {
            public void log(Throwable t) {
                palio.Logger.getLogger(ClusterNeighbour.this.instance, "cluster").error("ClusterNeighbour: " + t.getMessage(), t);
            }

            public void log(String msg) {
                palio.Logger.getLogger(ClusterNeighbour.this.instance, "cluster").info("ClusterNeighbour: " + msg);
            }
        });
        manager.setAddress(this.manager.getHostAddress(), this.manager.getServicePort());
        try {
            ObjectChannel channel = manager.createChannel();
            try {
                channel.writeObject(new Object[] {password, query});
                return channel.readObject();
            } finally {
                channel.close();
            }
        } finally {
            manager.shutdown();
        }
    }

    private String getConnectionName() {
        return manager.getHostAddress() + ':' + manager.getServicePort();
    }

    private void startDispatcher() {
        Threads.startAsynchronous("evvoTix - Cluster message dispatcher to " + getConnectionName(), true, new Runnable() {
            public void run() {
                while (true) {
                    ClusterMessage message;
                    synchronized (messageQueue) {
                        // Waiting inside the loop and rechecking after continue covers spurious
                        // wakeups and interrupts, which are ignored.
                        if (messageQueue.isEmpty()) {
                            try {
                                messageQueue.wait();
                            } catch (InterruptedException e) {
                            }
                            continue;
                        }
                        message = (ClusterMessage) messageQueue.remove(0);
                    }
                    // Sent outside the lock so callers of sendMessage are not blocked during
                    // network I/O.
                    _sendMessage(message);
                }
            }
        });
    }

    /**
     * Channel and counter are used only through _sendMessage, which only the dispatcher thread
     * calls.
     */
    private ObjectChannel channel = null;
    private static final int RESET_PERIOD = 200;
    /**
     * Counts acknowledged messages down on the current channel; e.g. after 200 OK replies it
     * reaches 0, and the next send calls reset first and restarts at 200. Opening a new channel
     * also restarts it.
     */
    private int leftToReset = RESET_PERIOD;

    private void _sendMessage(ClusterMessage message) {
        if (channel != null) {
            try {
                if (leftToReset == 0) {
                    leftToReset = RESET_PERIOD;
                    channel.reset();
                }
                channel.writeObject(new Object[] {password, message});
                Object ok = channel.readObject();
                if (!"OK".equals(ok))
                    throw new IOException("Unexpected answer: " + ok);
                --leftToReset;
                return;
            } catch (IOException e) {
                // Either failure drops the kept channel and falls through to open a fresh one and
                // retry this message once.
                printChannelFailed(channel, e);
                channel = null;
            } catch (ClassNotFoundException e) {
                printChannelFailed(channel, e);
                channel = null;
            }
        }
        try {
            channel = manager.createChannel();
            leftToReset = RESET_PERIOD;
        } catch (Exception e) {
            logger().error("Cannot open connection to " + getConnectionName(), e);
            logger().error("Cannot send message " + message);
            return;
        }
        assert channel != null;
        try {
            channel.writeObject(new Object[] {password, message});
            Object ok = channel.readObject();
            if (!"OK".equals(ok))
                throw new IOException("Unexpected answer: " + ok);
            --leftToReset;
        } catch (IOException e) {
            printChannelFailed(channel, e);
            logger().error("Cannot send message " + message);
            channel = null;
        } catch (ClassNotFoundException e) {
            printChannelFailed(channel, e);
            logger().error("Cannot read answer for message " + message);
            channel = null;
        }
    }

    private void printChannelFailed(ObjectChannel channel, Exception e) {
        // Warns only if the channel was still open, then always closes it.
        synchronized (channel) {
            if (channel.isOpen())
                logger().warn("Connection failed to " + getConnectionName(), e);
            channel.close();
        }
    }

    private org.apache.log4j.Logger logger() {
        assert (instance != null);
        return palio.Logger.getLogger(instance, "cluster");
    }
}
