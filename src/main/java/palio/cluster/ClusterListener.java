/*
 * Accepts connections from other cluster machines on the given port and serves each channel on its
 * own thread. Every frame is an Object[] of {password, payload}; the password is checked on each
 * frame, a ClusterMessage is applied through the cluster's processor and acknowledged with "OK",
 * and any other payload is treated as a ClusterQuery whose result is written back. The channel
 * stays open for further frames until a read, write, cast or password check fails.
 */
package palio.cluster;

import java.io.IOException;

import torn.netobjects.ChannelServerManager;
import torn.netobjects.Logger;
import torn.netobjects.ObjectChannel;
import torn.netobjects.ObjectChannelMonitor;
import torn.omea.utils.JavaUtils;
import torn.omea.utils.Threads;

/**
 *  Nasłuchuje nadchodzących wiadomości od innych maszyn Klastra.
 *
 */

public class ClusterListener {
    private final Cluster cluster;
    private final int port;
    private final String password;
    private final ChannelServerManager manager;

    public ClusterListener(Cluster cluster, int port, String password) {
        this.cluster = cluster;
        this.port = port;
        this.password = password;
        // Adapts the network library's logging to the cluster log4j logger, prefixing entries with
        // the class name.
        manager = new ChannelServerManager(new Logger() {
            public void log(Throwable t) {
                ClusterListener.this.cluster.getLogger().error("ClusterListener: " + t.getMessage(), t);
            }

            public void log(String msg) {
                ClusterListener.this.cluster.getLogger().info("ClusterListener: " + msg);
            }
        });
        manager.addObjectChannelListener(new ObjectChannelMonitor() {
            public void channelCreated(final ObjectChannel channel) throws Exception {
                handleChannel(channel);
            }

            public void channelClosed(ObjectChannel channel) {
            }
        });
        manager.setServicePort(port);
        try {
            // A failure here is logged as fatal but not rethrown, so the Cluster is still built
            // and can send even though this machine receives nothing.
            manager.initialize();
        } catch (IOException e) {
            cluster.getLogger().fatal("Cannot start listener at port " + port);
        }
    }

    private void handleChannel(final ObjectChannel channel) {
        Threads.startAsynchronous("evvoTix - Cluster message listener at port " + port, true,
        new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Object[] data = (Object[]) channel.readObject();

                        String password = (String) data[0];
                        // A wrong password closes the channel and ends this thread, so nothing
                        // more from that peer is processed.
                        if (!JavaUtils.comparePasswords(ClusterListener.this.password, password)) {
                            cluster.getLogger().warn("Connection rejected - wrong password");
                            channel.close();
                            return;
                        }

                        if (data[1] instanceof ClusterMessage) {
                            ClusterMessage message = (ClusterMessage) data[1];
                            cluster.getProcessor().processMessage(message);
                            // ClusterNeighbour waits for exactly this reply and treats any other
                            // answer as a failed send.
                            channel.writeObject("OK"); // odpowiedź
                        } else {
                            // A payload that is neither type throws ClassCastException here, which
                            // closes the channel below.
                            ClusterQuery query = (ClusterQuery) data[1];
                            channel.writeObject(cluster.getProcessor().processQuery(query));
                        }
                    }
                } catch (Exception e) {
                    // Errors on a channel that is already closed are not logged as failures.
                    if (channel.isOpen())
                        cluster.getLogger().warn("Connection failed", e);
                    channel.close();
                    return;
                }
            }
        }
                                    );
    }
}
