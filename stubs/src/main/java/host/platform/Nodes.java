// Stand-in host: the cluster of nodes started in one process. It knows each node's anonymized id,
// address and state, answers each node's cluster manager, and carries a cluster event published
// on one node to the listeners of the other running nodes, wrapped as the host wraps it.
package host.platform;

import com.atlassian.confluence.cluster.ClusterInformation;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.cluster.NodeStatus;
import com.atlassian.confluence.event.events.cluster.ClusterEvent;
import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.confluence.server.ApplicationState;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Nodes {

    private static class Node {
        private final ClusterNodeInformation information;
        private final Events events;
        private volatile ApplicationState state = ApplicationState.RUNNING;

        Node(ClusterNodeInformation information, Events events) {
            this.information = information;
            this.events = events;
        }
    }

    private final Map<String, Node> nodes = new LinkedHashMap<>();

    /** Adds a running node listening on 127.0.0.1 at the port, and answers its cluster manager. */
    public synchronized ClusterManager join(String id, int port, Events events) {
        nodes.put(id, new Node(new ClusterNodeInformation(id, new InetSocketAddress("127.0.0.1", port)), events));
        events.joinCluster(this, id);
        return new ClusterManager() {
            @Override
            public boolean isClustered() {
                return true;
            }

            @Override
            public ClusterNodeInformation getThisNodeInformation() {
                return node(id).information;
            }

            @Override
            public Collection<ClusterNodeInformation> getAllNodesInformation() {
                return statusMap().keySet();
            }

            @Override
            public Map<ClusterNodeInformation, NodeStatus> getNodeStatusMap() {
                return statusMap();
            }

            @Override
            public ClusterInformation getClusterInformation() {
                return new ClusterInformation((int) statusMap().values().stream()
                        .filter(status -> status.getApplicationState() == ApplicationState.RUNNING).count());
            }
        };
    }

    private synchronized Node node(String id) {
        return nodes.get(id);
    }

    private synchronized Map<ClusterNodeInformation, NodeStatus> statusMap() {
        Map<ClusterNodeInformation, NodeStatus> statuses = new LinkedHashMap<>();
        nodes.values().forEach(node -> statuses.put(node.information, new NodeStatus(node.state)));
        return statuses;
    }

    /** The node stops answering, as after a crash: it is no longer running and gets no cluster events. */
    public void crash(String id) {
        node(id).state = ApplicationState.ERROR;
    }

    /** Delivers the event, wrapped, to the listeners of every other running node. */
    void broadcast(String fromId, ClusterEvent event) {
        Collection<Node> others;
        synchronized (this) {
            others = new ArrayList<>(nodes.values());
        }
        for (Node node : others) {
            if (!node.information.getAnonymizedNodeIdentifier().equals(fromId) && node.state == ApplicationState.RUNNING) {
                node.events.deliver(new ClusterEventWrapper(fromId, event));
            }
        }
    }
}
