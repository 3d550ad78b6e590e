/*
 * Accepts new tasks into the database with this node recorded as manager, then wakes the
 * delegator. It also wakes the scanner on request and forwards cancel and busy queries to
 * TaskExecutionService. The scanner and delegator both receive this node's information and share
 * the database service and transaction template. The delegator also holds the scanner.
 */
package co.uk.dralavan.compliance.task;

import co.uk.dralavan.compliance.exception.task.InvalidParamsException;
import co.uk.dralavan.compliance.exception.task.InvalidTaskTypeException;
import co.uk.dralavan.compliance.exception.task.TaskCancellationException;
import co.uk.dralavan.compliance.json.task.TaskCreationJson;
import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.service.task.TaskDBService;
import co.uk.dralavan.compliance.service.task.TaskExecutionService;
import co.uk.dralavan.compliance.task.delegation.TaskDelegationService;
import co.uk.dralavan.compliance.task.delegation.TaskDelegator;
import co.uk.dralavan.compliance.utils.TaskClusterUtils;

import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Entry point for tasks. Construction also starts the scanner and delegator background threads, so
 * they run as soon as this bean exists; destroy stops them.
 */
@Named("taskManager")
public class TaskManager implements DisposableBean {

    private final TaskDBService taskDBService;
    @ComponentImport
    private final ClusterManager clusterManager;
    private final TaskScanner taskScanner;
    private final TaskDelegator taskDelegator;
    private final TaskExecutionService taskExecutionService;

    private static final Logger logger = LoggerFactory.getLogger(TaskManager.class);

    @Inject
    public TaskManager(TaskDBService taskDBService, ClusterManager clusterManager, TaskDelegationService taskDelegationService, TaskExecutionService taskExecutionService, TransactionTemplate transactionTemplate, ClusterLockService clusterLockService) {
        this.taskDBService = taskDBService;
        this.clusterManager = clusterManager;
        this.taskExecutionService = taskExecutionService;
        // The scanner must exist before the delegator, because the delegator is given it.
        this.taskScanner = new TaskScanner(taskDBService, clusterManager.getThisNodeInformation(), taskExecutionService, transactionTemplate);
        this.taskDelegator = new TaskDelegator(taskDelegationService, taskDBService, transactionTemplate, clusterManager.getThisNodeInformation(), clusterLockService, taskScanner);
        taskScanner.startThread();
        logger.debug("Initialised scanning thread");
        taskDelegator.startThread();
        logger.debug("Initialised delegation thread");
    }

    public TaskJson addTask(TaskCreationJson taskCreationJson, String creator) throws InvalidParamsException, InvalidTaskTypeException {
        // Recorded with the task as the manager node.
        String clusterIdentifier = TaskClusterUtils.getClusterId(clusterManager);
        TaskJson task = taskDBService.addTask(taskCreationJson, clusterIdentifier, creator);

        logger.debug("Task {} has been added to db. Manager node = {}", task.getId(), clusterIdentifier);

        // Runs on the common pool so addTask returns without waiting. The future is discarded, so
        // a failure there never reaches the caller.
        CompletableFuture.runAsync(taskDelegator::alertDelegator);
        return task;
    }

    public void notifyTaskScanner() {
        taskScanner.alertScanner();
    }

    public void cancelTask(int id) throws TaskCancellationException {
        // Cancelling and the busy check are handled by the execution service, not by the scanner
        // or delegator.
        taskExecutionService.cancelTask(id);
    }

    public boolean isExecutorBusy() {
        return taskExecutionService.isBusy();
    }

    @Override
    public void destroy() {
        // Stops both threads started in the constructor when the container destroys the bean.
        taskScanner.killThread();
        taskDelegator.killThread();
    }
}
