/*
 * Picks a node to run a task, records that choice and wakes the node that should run it.
 * delegateTask(int) loads the task and checks that this node is its manager. It then picks a
 * random running node and stores that node's identifier on the task. When this node has no cluster
 * information, it stores the no-cluster marker instead. The two-argument overload adds the wake-up
 * step: it publishes an event in a cluster of more than one member, and otherwise alerts the given
 * scanner.
 */
package co.uk.dralavan.compliance.task.delegation;

import co.uk.dralavan.compliance.exception.task.NoSuchTaskException;
import co.uk.dralavan.compliance.helper.ClusterHelper;
import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.service.task.TaskDBService;
import co.uk.dralavan.compliance.task.TaskScanner;
import co.uk.dralavan.compliance.task.event.SingleNodeNotificationEvent;
import co.uk.dralavan.compliance.utils.task.TaskDBServiceUtils;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.NotActiveException;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chooses which node runs a task, records that choice and wakes the scanner that should pick the
 * task up.
 */
@Named("taskDelegationService")
public class TaskDelegationService {

    @ComponentImport
    private final ClusterManager clusterManager;
    @ComponentImport
    private final EventPublisher eventPublisher;
    private final TaskDBService taskDBService;
    /**
     * Created once and reused; it only picks an index into the list of running nodes.
     */
    private final Random random = new Random();
    private static final Logger log = LoggerFactory.getLogger(TaskDelegationService.class);
    private final ClusterHelper clusterHelper;

    @Inject
    public TaskDelegationService(ClusterManager clusterManager,
                                 TaskDBService taskDBService,
                                 ClusterHelper clusterHelper,
                                 EventPublisher eventPublisher) {
        this.clusterManager = clusterManager;
        this.taskDBService = taskDBService;
        this.clusterHelper = clusterHelper;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Returns null only when this node has no cluster information; then no manager check is made
     * and the task is recorded with the no-cluster marker.
     */
    @Nullable
    public ClusterNodeInformation delegateTask(int taskId) throws NullPointerException, IOException, NoSuchTaskException {
        TaskJson task = taskDBService.getTask(taskId);
        if (task == null) {
            // A missing task is reported as a NullPointerException, which TaskDelegator catches as
            // a general Exception and logs.
            throw new NullPointerException("Received null task object for delegation.");
        }

        ClusterNodeInformation currentNode = clusterManager.getThisNodeInformation();
        ClusterNodeInformation electedNode = null;

        if (currentNode != null) {
            // Only the manager node recorded on the task may delegate it; any other node fails
            // here, before a node is chosen or anything is written.
            if (!task.getManagerNode().equals(currentNode.getAnonymizedNodeIdentifier())) {
                throw new IllegalStateException(String.format("Node %s is not declared as manager for task %d. Aborting delegation",
                        currentNode.getAnonymizedNodeIdentifier(),
                        task.getId()));
            }

            // Throws NotActiveException, a subclass of IOException, when no node is running, so
            // the task's stored delegation stays as it was.
            ClusterNodeInformation randomNode = getRandomRunningClusterNode();
            log.debug("Received Elected Node: {}", randomNode.getAnonymizedNodeIdentifier());
            electedNode = randomNode;
        }

        // The no-cluster marker written here is the same value TaskDelegator searches by when it
        // has no cluster information, so such tasks stay findable.
        TaskDBServiceUtils.delegateTaskToNode(taskDBService, task.getId(), electedNode != null ? electedNode.getAnonymizedNodeIdentifier() : TaskDBServiceUtils.NO_CLUSTER_IDENTIFIER);
        return electedNode;
    }

    /**
     * With more than one cluster member the elected node is told through an event. Otherwise, with
     * one node or no cluster, this node's own scanner is woken directly.
     */
    public void delegateTask(int taskId, TaskScanner taskScanner) throws NullPointerException, NoSuchTaskException, IOException {
        ClusterNodeInformation electedNode = delegateTask(taskId);

        log.debug("Alerting Task Scanner");
        // The event is published even when the randomly elected node is this one; with a single
        // member, or no elected node, the local scanner is alerted instead.
        if (electedNode != null && clusterManager.getClusterInformation().getMemberCount() > 1) {
            log.debug("Attempting to publish event on clustered system");
            eventPublisher.publish(new SingleNodeNotificationEvent(electedNode.getAnonymizedNodeIdentifier()));
        } else {
            taskScanner.alertScanner();
        }
    }

    private ClusterNodeInformation getRandomRunningClusterNode() throws NotActiveException {
        List<ClusterNodeInformation> acceptedNodes = clusterHelper.getRunningNodes();
        if (acceptedNodes.isEmpty()) {
            throw new NotActiveException("No valid running Cluster node found");
        }
        // nextInt(size) gives 0 to size-1, so with 3 running nodes each index 0, 1 or 2 is equally
        // likely.
        return acceptedNodes.get(random.nextInt(acceptedNodes.size()));
    }

}
