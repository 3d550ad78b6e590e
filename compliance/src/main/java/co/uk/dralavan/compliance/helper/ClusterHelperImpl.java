/*
 * Answers cluster queries from Confluence's ClusterManager by streaming its node status map and
 * filtering entries. Nodes are matched by anonymized node identifier, and liveness comes from
 * reflectively calling getApplicationState on each NodeStatus and comparing it with
 * ApplicationState.RUNNING. Each id-set method runs the matching list method and maps the results
 * to identifiers. Nothing is cached; every call reads the cluster manager's current map.
 */
package co.uk.dralavan.compliance.helper;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.cluster.NodeStatus;
import com.atlassian.confluence.server.ApplicationState;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.util.ReflectionUtils;

@Named("clusterHelper")
public class ClusterHelperImpl implements ClusterHelper
{
    /**
     * ComponentImport exposes the host's ClusterManager service to this plugin for constructor
     * injection.
     */
    @ComponentImport
    private final ClusterManager clusterManager;


    @Inject
    public ClusterHelperImpl(final ClusterManager clusterManager)
    {
        this.clusterManager = clusterManager;
    }

    @Override
    public List<ClusterNodeInformation> getRunningNodes()
    {
        return filterNodes(entry -> isNodeAlive(entry.getValue()));
    }

    @Override
    public Set<String> getRunningNodeIds()
    {
        final List<ClusterNodeInformation> aliveNodes = getRunningNodes();
        return getNodeIdsFromNodes(aliveNodes);
    }

    @Override
    @Nullable
    public ClusterNodeInformation getNodeById(final String clusterId)
    {
        // A null clusterId never matches, since equals is called on each node's identifier.
        final List<ClusterNodeInformation> nodes = filterNodes(entry -> entry.getKey().getAnonymizedNodeIdentifier().equals(clusterId));
        // The first match in stream order is returned; no match yields null.
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    @Override
    public boolean isNodeAlive(final String clusterId)
    {
        // An id absent from the status map gives false.
        return clusterManager.getNodeStatusMap().entrySet().stream()
                .anyMatch(entry ->
                        entry.getKey().getAnonymizedNodeIdentifier().equals(clusterId)
                                && isNodeAlive(entry.getValue()));
    }

    @Override
    @Nullable
    public String getCurrentNodeId()
    {
        final ClusterNodeInformation clusterNodeInformation = clusterManager.getThisNodeInformation();
        return clusterNodeInformation == null ? null : clusterNodeInformation.getAnonymizedNodeIdentifier();
    }

    /**
     * Checks whether a given node is alive using reflection to look for the existence of the getApplicationState
     * method on the NodeStatus object. If this method doesn't exist, default to being alive.
     *
     * @param status NodeStatus
     */
    private boolean isNodeAlive(final NodeStatus status)
    {
        // Looked up on every call; when NodeStatus has no such method, findMethod returns null and
        // every node counts as alive.
        final Method m = ReflectionUtils.findMethod(NodeStatus.class, "getApplicationState");
        if (m == null)
        {
            return true;
        }

        try
        {
            return m.invoke(status).equals(ApplicationState.RUNNING);
        }
        catch (IllegalAccessException | InvocationTargetException e)
        {
            // Reflection failures fall back to alive, so a node is not reported dead just because
            // its state could not be read.
            return true;
        }
    }

    @Override
    public List<ClusterNodeInformation> getRunningNodes(final Set<String> nodeIds)
    {
        return filterNodes(entry ->
        {
            // Requested ids absent from the status map are not returned.
            return nodeIds.contains(entry.getKey().getAnonymizedNodeIdentifier()) && isNodeAlive(entry.getValue());
        });
    }

    @Override
    public Set<String> getRunningNodeIds(final Set<String> nodeIds)
    {
        final List<ClusterNodeInformation> nodes = getRunningNodes(nodeIds);
        return getNodeIdsFromNodes(nodes);
    }

    @Override
    public List<ClusterNodeInformation> getDeadNodes()
    {
        return filterNodes(entry -> !isNodeAlive(entry.getValue()));
    }

    @Override
    public Set<String> getDeadNodeIds()
    {
        final List<ClusterNodeInformation> nodes = getDeadNodes();
        return getNodeIdsFromNodes(nodes);
    }

    @Override
    public List<ClusterNodeInformation> getDeadNodes(final Set<String> nodeIds)
    {
        // Only nodes present in the status map can appear; ids unknown to the cluster are added by
        // getDeadNodeIds.
        return filterNodes(entry -> nodeIds.contains(entry.getKey().getAnonymizedNodeIdentifier()) && !isNodeAlive(entry.getValue()));
    }

    @Override
    public Set<String> getDeadNodeIds(final Set<String> nodeIds)
    {
        final List<ClusterNodeInformation> nodes = getDeadNodes(nodeIds);
        // find out dead nodes by finding all the NodeIDs. If we requested a NodeID that wasn't part of the getAllNodesInformation
        // then assume it's dead since the alive nodes will only ever be the ones that exist in the cluster.
        final Set<String> allNodeIds = clusterManager.getAllNodesInformation().stream()
                .map(ClusterNodeInformation::getAnonymizedNodeIdentifier)
                .collect(Collectors.toSet());
        // Copying leaves the caller's set unchanged.
        final Set<String> invalidIds = new HashSet<>(nodeIds);
        invalidIds.removeAll(allNodeIds);

        // For example, requesting {a, b, c} when the cluster knows a and b and b is not running:
        // removeAll leaves {c}, and adding dead ids gives {b, c}.
        invalidIds.addAll(getNodeIdsFromNodes(nodes));
        return invalidIds;
    }

    /**
     * Convenience method to filter on contents of NodeStatus map
     *
     * @param predicate predicate to filter on
     */
    private List<ClusterNodeInformation> filterNodes(final Predicate<Map.Entry<ClusterNodeInformation, NodeStatus>> predicate)
    {
        // Returns the keys of matching entries as a new list in the map's iteration order.
        return clusterManager.getNodeStatusMap().entrySet().stream()
                .filter(predicate)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    private Set<String> getNodeIdsFromNodes(final List<ClusterNodeInformation> nodes)
    {
        // The resulting set drops duplicate identifiers and has no defined order.
        return nodes.stream()
                .map(ClusterNodeInformation::getAnonymizedNodeIdentifier)
                .collect(Collectors.toSet());
    }
}
