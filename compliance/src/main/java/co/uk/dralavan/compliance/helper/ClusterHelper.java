/*
 * Contract for querying cluster nodes: listing running or dead nodes, optionally narrowed to given
 * node ids, either as node information or as id sets, looking up one node by id, testing whether a
 * node is alive, and reading the current node's id, which may be null.
 */
package co.uk.dralavan.compliance.helper;

import com.atlassian.confluence.cluster.ClusterNodeInformation;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Set;

/**
 * Helper class for getting details about the current cluster.
 */
public interface ClusterHelper
{
    List<ClusterNodeInformation> getRunningNodes();

    Set<String> getRunningNodeIds();

    @Nullable
    ClusterNodeInformation getNodeById(final String clusterId);

    List<ClusterNodeInformation> getRunningNodes(final Set<String> nodeIds);

    Set<String> getRunningNodeIds(final Set<String> nodeIds);

    List<ClusterNodeInformation> getDeadNodes();

    Set<String> getDeadNodeIds();

    List<ClusterNodeInformation> getDeadNodes(final Set<String> nodeIds);

    Set<String> getDeadNodeIds(final Set<String> nodeIds);

    boolean isNodeAlive(final String clusterId);

    @Nullable
    String getCurrentNodeId();
}
