// Stand-in host: the cluster manager of a server install, one node and not clustered.
package host.platform;

import com.atlassian.confluence.cluster.ClusterInformation;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.cluster.NodeStatus;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Cluster implements ClusterManager {

    @Override
    public boolean isClustered() {
        // A fixed false in this stub, unlike Confluence's cluster manager, which answers true on a
        // clustered install.
        return false;
    }

    @Override
    public ClusterNodeInformation getThisNodeInformation() {
        return null;
    }

    @Override
    public Collection<ClusterNodeInformation> getAllNodesInformation() {
        return List.of();
    }

    @Override
    public Map<ClusterNodeInformation, NodeStatus> getNodeStatusMap() {
        return Map.of();
    }

    @Override
    public ClusterInformation getClusterInformation() {
        return new ClusterInformation(getAllNodesInformation().size());
    }
}
