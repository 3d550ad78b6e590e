// Stand-in for the host's cluster manager, written from the plugin's calls.
package com.atlassian.confluence.cluster;

import java.util.Collection;
import java.util.Map;

public interface ClusterManager {

    boolean isClustered();

    /** This node, or null when the instance is not clustered. */
    ClusterNodeInformation getThisNodeInformation();

    Collection<ClusterNodeInformation> getAllNodesInformation();

    Map<ClusterNodeInformation, NodeStatus> getNodeStatusMap();

    ClusterInformation getClusterInformation();
}
