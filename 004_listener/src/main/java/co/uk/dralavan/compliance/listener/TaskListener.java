package co.uk.dralavan.compliance.listener;

import co.uk.dralavan.compliance.exception.task.TaskCancellationException;
import co.uk.dralavan.compliance.service.task.TaskDBService;
import co.uk.dralavan.compliance.task.TaskManager;
import co.uk.dralavan.compliance.task.event.AllNodesNotificationEvent;
import co.uk.dralavan.compliance.task.event.SingleNodeNotificationEvent;
import co.uk.dralavan.compliance.task.event.SingleNodeTaskCancellationEvent;
import co.uk.dralavan.compliance.utils.TaskClusterUtils;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginFrameworkStartedEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Listener for a cluster of Confluence nodes
 */
@Named
public class TaskListener implements DisposableBean {

    @ComponentImport
    private final EventPublisher eventPublisher;

    @ComponentImport
    private final TransactionTemplate transactionTemplate;

    @ComponentImport
    private final ClusterManager clusterManager;

    private final TaskDBService taskDBService;

    private final TaskManager taskManager;

    private static final Logger logger = LoggerFactory.getLogger(TaskListener.class);

    @Inject
    public TaskListener(EventPublisher eventPublisher, TransactionTemplate transactionTemplate,
                        ClusterManager clusterManager, TaskDBService taskDBService, TaskManager taskManager) {
        this.eventPublisher = eventPublisher;
        this.transactionTemplate = transactionTemplate;
        this.clusterManager = clusterManager;
        this.taskDBService = taskDBService;
        this.taskManager = taskManager;
        // Registration happens as soon as the bean is built, so events can arrive before any other
        // startup step; destroy undoes it.
        eventPublisher.register(this);
    }

    @EventListener
    public void pluginFrameWorkStartedEventListener(PluginFrameworkStartedEvent event) {
        final String clusterId = TaskClusterUtils.getClusterId(clusterManager);
        logger.info("Terminating Running tasks for Node {}.", clusterId);
        // Marks tasks recorded as running for this node as terminated, inside one transaction,
        // once the plugin framework has started.
        transactionTemplate.execute(() -> {
            taskDBService.terminateRunningTasks(clusterId);
            return null;
        });
    }

    /**
     * Listens for all cluster events
     * Checks if the elected node Ids are the same and handles events only for the respective node
     */
    @EventListener
    public void clusterEventWrapperListener(ClusterEventWrapper clusterEventWrapper)
            throws ReflectiveOperationException, TaskCancellationException {
        String clusterId = TaskClusterUtils.getClusterId(clusterManager);
        logger.debug("Cluster event was received on node {}", clusterId);
        // The wrapped event is read reflectively, so a missing or failing getEvent surfaces as
        // ReflectiveOperationException to the event publisher.
        Object event = ClusterEventWrapper.class.getMethod("getEvent")
                .invoke(clusterEventWrapper);
        if (event instanceof SingleNodeTaskCancellationEvent) {
            logger.debug("{} - Cluster event was for single node", clusterId);
            logger.debug("Node Id received from event - {}", ((SingleNodeTaskCancellationEvent) event).getElectedNodeId());
            logger.debug("Task Id to cancel received from event - {}", ((SingleNodeTaskCancellationEvent) event).getTaskIdToCancel());
            // Only the node whose cluster id equals the elected node id cancels; the others ignore
            // the event. A null elected id never matches, so no node acts.
            if (clusterId.equals(((SingleNodeTaskCancellationEvent) event).getElectedNodeId())) {
                logger.debug("Cancelling task with Id {}",((SingleNodeTaskCancellationEvent) event).getTaskIdToCancel());
                // A TaskCancellationException is not caught here and propagates to the event
                // publisher.
                taskManager.cancelTask(((SingleNodeTaskCancellationEvent) event).getTaskIdToCancel());
            }
        } else if (event instanceof SingleNodeNotificationEvent) {
            logger.debug("{} - Cluster event was for single node", clusterId);
            logger.debug("Node Id received from event - {}", ((SingleNodeNotificationEvent) event).getElectedNodeId());
            if (clusterId.equals(((SingleNodeNotificationEvent) event).getElectedNodeId())) {
                logger.debug("Task running on node {}", clusterId);
                taskManager.notifyTaskScanner();
            }
        } else if (event instanceof AllNodesNotificationEvent) {
            logger.debug("{} - Cluster event was for all nodes", clusterId);
            // Every node that receives this event wakes its task scanner; no node id is checked.
            taskManager.notifyTaskScanner();
        } else {
            // Unrecognised wrapped events are only logged and otherwise dropped.
            logger.debug("{} - Failed to understand event", clusterId);
        }
    }

    /**
     * Listens to Single Node Notification events
     * Checks if the elected node Id is the same
     */
    @EventListener
    public void singleNodeNotificationEventListener(SingleNodeNotificationEvent event) {
        String clusterId = TaskClusterUtils.getClusterId(clusterManager);
        logger.debug("Single Node Notification event was received on node {}", clusterId);
        // Same elected-node check as the wrapped-event path, so only one node notifies its
        // scanner.
        if (clusterId.equals(event.getElectedNodeId())) {
            logger.debug("Task running on node {}", clusterId);
            taskManager.notifyTaskScanner();
        }
    }

    /**
     * Listens to Single Node Task Cancellation events
     * Checks if the elected node Id is the same
     */
    @EventListener
    public  void singleNodeTaskCancellationEventListener(SingleNodeTaskCancellationEvent event)
            throws TaskCancellationException {
        String clusterId = TaskClusterUtils.getClusterId(clusterManager);
        logger.debug("Single Node Task Cancellation event was received on node {}", clusterId);
        // Only the elected node cancels; a TaskCancellationException from cancelTask propagates to
        // the publisher.
        if (clusterId.equals(event.getElectedNodeId())) {
            logger.debug("Cancelling task with ID {} running on node {}", event.getTaskIdToCancel(), clusterId);
            taskManager.cancelTask(event.getTaskIdToCancel());
        }
    }

    /**
     * Listens to All Nodes Notification events
     */
    @EventListener
    public void allNodesNotificationEventListener(AllNodesNotificationEvent allNodesNotificationEvent) {
        logger.debug("Task Notification event was received on node {}", TaskClusterUtils.getClusterId(clusterManager));
        taskManager.notifyTaskScanner();
    }

    @Override
    public void destroy() throws Exception {
        // Pairs with the register call in the constructor; without it the publisher keeps
        // delivering events to this destroyed bean.
        eventPublisher.unregister(this);
    }
}
