/*
 * Cancels a task by id, choosing a path from the task's stored state. The task is first read in a
 * transaction; a finished status makes cancelTask throw TaskCancellationException. A task that is
 * not running is cancelled by a database update alone, again inside a transaction. A running task
 * is handed to TaskExecutionService when it was elected to this cluster node, and otherwise
 * announced with a SingleNodeTaskCancellationEvent naming its elected node.
 */
package co.uk.dralavan.compliance.service.task;

import co.uk.dralavan.compliance.exception.task.TaskCancellationException;
import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.json.task.TaskStatusEnum;
import co.uk.dralavan.compliance.task.event.SingleNodeTaskCancellationEvent;
import co.uk.dralavan.compliance.utils.TaskClusterUtils;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named("taskCancellationService")
public class TaskCancellationService {

    @ComponentImport
    private final ClusterManager clusterManager;
    @ComponentImport
    private final TransactionTemplate transactionTemplate;
    private final TaskDBService taskDBService;
    private final TaskExecutionService taskExecutionService;
    @ComponentImport
    private final EventPublisher eventPublisher;


    @Inject
    public TaskCancellationService(final ClusterManager clusterManager,
                                   final TransactionTemplate transactionTemplate, TaskDBService taskDBService,
                                   TaskExecutionService taskExecutionService, EventPublisher eventPublisher) {
        this.clusterManager = clusterManager;
        this.transactionTemplate = transactionTemplate;
        this.taskDBService = taskDBService;
        this.taskExecutionService = taskExecutionService;
        this.eventPublisher = eventPublisher;
    }

    public void cancelTask(final int id) throws TaskCancellationException {
        // The read happens in its own transaction, separate from the later cancellation
        // transaction.
        TaskJson taskJson = transactionTemplate.execute(() -> taskDBService.getTask(id));
        // Checked before the running flag, so a completed task is rejected whichever way that flag
        // is set.
        if (TaskStatusEnum.isFinishedStatus(taskJson.getStatus())){
            throw new TaskCancellationException();
        }

        // Handle the scenario where the task was not running, just update the db
        if (!taskJson.isRunning()) {
            cancelNonRunningTask(id);
        } else {
            cancelRunningTask(taskJson);
        }
    }

    private void cancelNonRunningTask(int id) {
        transactionTemplate.execute(() -> {
            taskDBService.cancelTask(id);
            return null;
        });
    }

    /**
     * Attempts to cancel the task or fires off an event and allows the task to be cancelled on the node it is running on
     * @param taskJson The JSON for task to cancel
     */
    private void cancelRunningTask(final TaskJson taskJson) throws TaskCancellationException {
        // TaskClusterUtils compares the task's node data with this node's cluster information to
        // decide which node must stop it.
        boolean taskBelongsToCurrNode = TaskClusterUtils.belongsToCurrNode(taskJson, clusterManager.getThisNodeInformation());

        if (taskBelongsToCurrNode) {
            taskExecutionService.cancelTask(taskJson.getId());
        } else {
            // The event carries the elected node and the task id so that node can cancel the task
            // itself; this method does not wait for or confirm that cancellation.
            eventPublisher.publish(new SingleNodeTaskCancellationEvent(taskJson.getElectedNode(), taskJson.getId()));
        }
    }
}
