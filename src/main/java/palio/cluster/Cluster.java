/*
 * Ties one Instance to the cluster: a processor that applies incoming messages and queries, a
 * listener that accepts connections from other machines, and a dispatcher that forwards outgoing
 * traffic to registered neighbours. Each send method wraps its arguments in a message object and
 * hands it to the dispatcher, which queues it for every neighbour and returns without waiting for
 * delivery. Queries differ: querySessionParams blocks until some neighbour answers or all have
 * failed. The cache-clearing sends are skipped on threads for which
 * ClusterProcessor.isClusterThread reports true.
 */
package palio.cluster;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

import palio.Instance;
import palio.cluster.messages.ClearCacheMessage;
import palio.cluster.messages.ClusterModuleMessage;
import palio.cluster.messages.DesignerClusterMessage;
import palio.cluster.messages.RoleAuthorizationMessage;
import palio.cluster.messages.RolePrivsMessage;
import palio.cluster.messages.SessionActivatedMessage;
import palio.cluster.messages.SessionAuthorizedMessage;
import palio.cluster.messages.SessionChangeRegionMessage;
import palio.cluster.messages.SessionLogoutMessage;
import palio.cluster.messages.SessionOpenMessage;
import palio.cluster.messages.SessionParameterMessage;
import palio.cluster.messages.SessionParamsQuery;
import palio.cluster.messages.UniqueIDMessage;
import palio.cluster.messages.UserParameterMessage;

import torn.omea.framework.transaction.TransactionNotice;

/**
 *  Klaster.
 *
 */

public class Cluster {
    private final Instance instance;
    private final ClusterProcessor processor;
    private final ClusterListener listener;
    private final ClusterDispatcher dispatcher;

    public Instance getInstance() {
        return instance;
    }

    /**
     * A log4j logger for the instance's "cluster" category, looked up on each call rather than
     * cached.
     */
    public Logger getLogger() {
        return palio.Logger.getLogger(instance, "cluster");
    }

    public ClusterProcessor getProcessor() {
        return processor;
    }

    public ClusterListener getListener() {
        return listener;
    }

    public ClusterDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * Order matters: the processor is assigned before the listener is built, because the listener
     * starts accepting channels in its constructor and each channel thread calls getProcessor. The
     * dispatcher starts with no neighbours, so messages sent before addServer is called reach
     * nobody.
     */
    public Cluster(Instance instance, int port, String password) {
        this.instance = instance;
        processor = new ClusterProcessor(this);
        listener = new ClusterListener(this, port, password);
        dispatcher = new ClusterDispatcher(this, password);
        getLogger().info("Cluster started");
    }

    /**
     * Asks neighbours in registration order for the parameters of session ID and returns the first
     * non-null answer cast to HashMap, or null when there are no neighbours or none answers.
     */
    public HashMap querySessionParams(Long ID) {
        return (HashMap) dispatcher.sendQuery(new SessionParamsQuery(ID));
    }

    public void sendClusterModuleMessage(String moduleName, Object[] params) {
        dispatcher.sendMessage(new ClusterModuleMessage(moduleName, params));
    }

    public void sendDesignerChanges(TransactionNotice notice) {
        dispatcher.sendMessage(new DesignerClusterMessage(notice));
    }

    /**
     * The overloads differ only in what they put in ClearCacheMessage: this one passes a null type
     * and true, the boolean form passes type 0 with the caller's flag, and the typed forms pass
     * the given type with an id, name or id collection and false unless a flag is given.
     */
    public void sendClearCache() {
        if (ClusterProcessor.isClusterThread())
            return; // Nie wysyłaj komunikatu, gdy sama to obsługuje
        dispatcher.sendMessage(new ClearCacheMessage(null, (Long) null, true));
    }

    public void sendClearCache(boolean clearPrivsToRolesHierarchy) {
        if (ClusterProcessor.isClusterThread())
            return; // Nie wysyłaj komunikatu, gdy sama to obsługuje
        dispatcher.sendMessage(new ClearCacheMessage(Integer.valueOf(0), (Long) null, clearPrivsToRolesHierarchy));
    }

    public void sendClearCache(int type, Long id) {
        if (ClusterProcessor.isClusterThread())
            return; // Nie wysyłaj komunikatu, gdy sama to obsługuje
        dispatcher.sendMessage(new ClearCacheMessage(Integer.valueOf(type), id, false));
    }

    public void sendClearCache(int type, String name) {
        if (ClusterProcessor.isClusterThread())
            return; // Nie wysyłaj komunikatu, gdy sama to obsługuje
        dispatcher.sendMessage(new ClearCacheMessage(Integer.valueOf(type), name, false));
    }

    public void sendClearCache(int type, Collection<Long> ids) {
        if (ClusterProcessor.isClusterThread())
            return; // Nie wysyłaj komunikatu, gdy sama to obsługuje
        dispatcher.sendMessage(new ClearCacheMessage(Integer.valueOf(type), ids, false));
    }

    public void sendClearCache(int type, Long id, boolean clearPrivsToRolesHierarchy) {
        if (ClusterProcessor.isClusterThread())
            return; // Nie wysyłaj komunikatu, gdy sama to obsługuje
        dispatcher.sendMessage(new ClearCacheMessage(Integer.valueOf(type), id, clearPrivsToRolesHierarchy));
    }

    /**
     * Add and remove share RoleAuthorizationMessage; only the add form carries an expiry date.
     */
    public void sendAddRoleAuthorization(int type, Long ID, Long roleID, Long regionID, Date expireDate) {
        dispatcher.sendMessage(new RoleAuthorizationMessage(type, ID, roleID, regionID, expireDate));
    }

    public void sendRemoveRoleAuthorization(int type, Long ID, Long roleID, Long regionID) {
        dispatcher.sendMessage(new RoleAuthorizationMessage(type, ID, roleID, regionID));
    }

    public void sendAddPrivToRole(Long roleID, Long privID) {
        dispatcher.sendMessage(new RolePrivsMessage(true, roleID, privID));
    }

    /**
     * Session events are fire-and-forget: each is queued per neighbour and a failed delivery is
     * only logged by ClusterNeighbour, so callers see no error.
     */
    public void sendSessionActivated(Long sessionId, Date lastActivated) {
        dispatcher.sendMessage(new SessionActivatedMessage(sessionId, lastActivated));
    }

    public void sendSessionLogout(Long sessionId, Date lastActivated) {
        dispatcher.sendMessage(new SessionLogoutMessage(sessionId, lastActivated));
    }

    public void sendSessionOpen(Long sessionId) {
        dispatcher.sendMessage(new SessionOpenMessage(sessionId));
    }

    public void sendSessionAuthorized(Long sessionId, Long userId) {
        dispatcher.sendMessage(new SessionAuthorizedMessage(sessionId, userId));
    }

    public void sendSessionChangeRegion(Long sessionId, Long regionID) {
        dispatcher.sendMessage(new SessionChangeRegionMessage(sessionId, regionID));
    }

    public void sendSessionParameter(Long sessionId, String name, Object value) {
        dispatcher.sendMessage(new SessionParameterMessage(sessionId, name, value));
    }

    public void sendUserParameter(Long userId, String name, Object value) {
        dispatcher.sendMessage(new UserParameterMessage(userId, name, value));
    }

    /**
     * Unique-ID add and remove use UniqueIDMessage factory methods instead of a constructor.
     */
    public void addUniqueID(Long uid) {
        dispatcher.sendMessage(UniqueIDMessage.addMessage(uid));
    }

    public void removeUniqueID(Long uid) {
        dispatcher.sendMessage(UniqueIDMessage.removeMessage(uid));
    }
}
