/*
 * Routes task events from the Confluence event system to the TaskManager on the node that should
 * act on them. The constructor registers the instance with the EventPublisher and destroy
 * unregisters it, so the handlers only fire between Spring creation and disposal. When the plugin
 * framework starts, this node's id goes to TaskDBService.terminateRunningTasks inside a
 * transaction. Single-node cancellation and notification events act only when their elected node
 * id equals this node's id, while all-nodes notifications act on every node. Each event can arrive
 * directly or wrapped in a ClusterEventWrapper, and both paths apply the same rule.
 */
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

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

@Named
public class TaskListener implements DisposableBean
{
    @ComponentImport
    private final EventPublisher eventPublisher;

    @ComponentImport
    private final TransactionTemplate transactionTemplate;

    @ComponentImport
    private final ClusterManager clusterManager;

    private final TaskDBService taskDBService;

    private final TaskManager taskManager;

    private final static Logger logger = LoggerFactory.getLogger(TaskListener.class);

    @Inject
    public TaskListener(EventPublisher eventPublisher, TransactionTemplate transactionTemplate, ClusterManager clusterManager, TaskDBService taskDBService, TaskManager taskManager)
    {
        this.eventPublisher = eventPublisher;
        this.transactionTemplate = transactionTemplate;
        this.clusterManager = clusterManager;
        this.taskDBService = taskDBService;
        this.taskManager = taskManager;
        // Registration happens in the constructor, so every @EventListener method below receives
        // events as soon as the bean exists; destroy must undo it or the publisher would keep
        // delivering to a disposed bean.
        eventPublisher.register(this);
    }

    @EventListener
    public void pluginFrameWorkStartedEventListener(PluginFrameworkStartedEvent event)
    {
        String clusterId = TaskClusterUtils.getClusterId(this.clusterManager);
        logger.info("Terminating Running tasks for Node {}.", clusterId);
        // The database call runs through the SAL transaction template so it executes in a
        // transaction; the callback returns null only because execute expects a result value.
        this.transactionTemplate.execute(() ->
        {
            this.taskDBService.terminateRunningTasks(clusterId);
            return null;
        });
    }

    @EventListener
    public void clusterEventWrapperListener(ClusterEventWrapper clusterEventWrapper) throws ReflectiveOperationException , TaskCancellationException
    {
        String clusterId = TaskClusterUtils.getClusterId(this.clusterManager);
        logger.debug("Cluster event was received with cluster Id {}", clusterId);
        try
        {
            // The wrapped event is read through a reflective getEvent lookup rather than a direct
            // call; a failure in the lookup or the invocation lands in the catch below and is only
            // logged.
            Method method = ClusterEventWrapper.class.getMethod("getEvent");
            Object event = method.invoke(clusterEventWrapper);

            if (event instanceof SingleNodeTaskCancellationEvent)
            {
                logger.debug("Cluster {} for single node task cancellation event with node Id {}", clusterId, ((SingleNodeTaskCancellationEvent)event).getElectedNodeId());
                // Only the node whose id matches the elected id cancels the task and other nodes
                // ignore the event; a TaskCancellationException from cancelTask is not caught here
                // and propagates to the caller.
                if (clusterId.equals(((SingleNodeTaskCancellationEvent)event).getElectedNodeId()))
                {
                    logger.debug("Running single node task cancellation event with task Id {}", ((SingleNodeTaskCancellationEvent)event).getTaskIdToCancel());
                    this.taskManager.cancelTask(((SingleNodeTaskCancellationEvent) event).getTaskIdToCancel());
                }
            }
            else if (event instanceof SingleNodeNotificationEvent)
            {
                logger.debug("Cluster {} for single node task notification event with node Id {}", clusterId, ((SingleNodeNotificationEvent)event).getElectedNodeId());

                if (clusterId.equals(((SingleNodeNotificationEvent)event).getElectedNodeId()))
                {
                    logger.debug("Running single node notification event on node {}", ((SingleNodeNotificationEvent)event).getElectedNodeId());
                    this.taskManager.notifyTaskScanner();
                }
            }
            else if (event instanceof AllNodesNotificationEvent)
            {
                logger.debug("Running cluster {} for all nodes notification event", clusterId);
                this.taskManager.notifyTaskScanner();
            }
            else
            {
                // Any other event, including a null unwrapped event, is only logged at debug level
                // and otherwise ignored.
                logger.debug("Cluster {} failed to understand event: {}", clusterId, event != null ? event.getClass().getName() : "null");
            }
        }
        catch (ReflectiveOperationException e)
        {
            logger.error("Error occurred while processing cluster event", e);
        }

    }

    @EventListener
    public void singleNodeNotificationEventListener(SingleNodeNotificationEvent event)
    {
        String clusterId = TaskClusterUtils.getClusterId(this.clusterManager);
        logger.debug("Single event - Single Node Task Notification event was received on node {}", clusterId);
        // This uses the same elected-node check as the wrapped path, so an event whose elected id
        // is null or belongs to another node does nothing here.
        if (clusterId.equals(event.getElectedNodeId()))
        {
            logger.debug("Single event - Single Node Notification task is running on node {}", clusterId);
            this.taskManager.notifyTaskScanner();
        }
    }

    /**
     * This is the direct counterpart of the cancellation branch in clusterEventWrapperListener,
     * and it also lets TaskCancellationException propagate.
     */
    @EventListener
    public void singleNodeTaskCancellationEventListener(SingleNodeTaskCancellationEvent event) throws TaskCancellationException
    {
        String clusterId = TaskClusterUtils.getClusterId(this.clusterManager);
        logger.debug("Single event - Single Node Task Cancellation event was received on node {}", clusterId);
        if (clusterId.equals(event.getElectedNodeId()))
        {
            logger.debug("Single event - Cancelling task with ID {} running on node {}", event.getTaskIdToCancel(), clusterId);
            this.taskManager.cancelTask(event.getTaskIdToCancel());
        }
    }

    @EventListener
    public void allNodesNotificationEventListener(AllNodesNotificationEvent allNodesNotificationEvent)
    {
        logger.debug("Single event - All Nodes Notification event was received on node {}", TaskClusterUtils.getClusterId(this.clusterManager));
        // There is no node filter, so every node that hears this event notifies its scanner.
        this.taskManager.notifyTaskScanner();
    }

    @Override
    public void destroy() throws Exception {
        // This undoes the constructor's registration when Spring disposes the bean.
        this.eventPublisher.unregister(this);
    }
}
