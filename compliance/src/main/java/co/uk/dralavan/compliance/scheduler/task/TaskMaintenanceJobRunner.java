/*
 * Scheduler job that, on a clustered instance, walks all unfinished tasks and reconciles their
 * management and execution across nodes. performMaintenanceScan loads the tasks in a transaction,
 * builds one TaskMaintenanceParams snapshot of dead and alive nodes, running tasks per node and
 * last-seen times, then visits tasks in list order while tracking whether all earlier tasks allow
 * parallel execution. Each task goes either to dead-node handling, where it is killed, redelegated
 * or claimed, or to alive-node handling, where it is cancelled, redelegated or claimed after
 * timeouts. Reassignments, kills and redelegations each run in their own transaction, and per-task
 * errors are logged so the scan carries on.
 */
package co.uk.dralavan.compliance.scheduler.task;

import co.uk.dralavan.compliance.exception.task.NoSuchTaskException;
import co.uk.dralavan.compliance.exception.task.TaskCancellationException;
import co.uk.dralavan.compliance.exception.task.TaskPingException;
import co.uk.dralavan.compliance.helper.ClusterHelper;
import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.json.task.TaskStatusEnum;
import co.uk.dralavan.compliance.service.task.TaskDBService;
import co.uk.dralavan.compliance.service.task.TaskNotificationService;
import co.uk.dralavan.compliance.task.TaskManager;
import co.uk.dralavan.compliance.task.delegation.TaskDelegationService;
import co.uk.dralavan.compliance.task.maintenance.TaskMaintenanceParams;
import co.uk.dralavan.compliance.task.maintenance.TaskMaintenanceParamsFactory;
import co.uk.dralavan.compliance.utils.DateUtils;
import co.uk.dralavan.compliance.utils.task.TaskDBServiceUtils;
import co.uk.dralavan.compliance.utils.task.TaskMaintenanceUtils;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class TaskMaintenanceJobRunner implements JobRunner {

    private final ClusterHelper clusterHelper;
    private final TaskDBService taskDBService;
    private final TaskDelegationService taskDelegationService;
    private final TaskNotificationService taskNotificationService;
    private final TaskManager taskManager;
    @ComponentImport
    private final TransactionTemplate transactionTemplate;
    /**
     * 600000 ms, i.e. ten minutes; the handlers pass it to DateUtils.longerSince either alone or
     * with a factor of 2 or 3.
     */
    private static final long TASK_TIMEOUT = 600000;
    private static final Logger logger = LoggerFactory.getLogger(TaskMaintenanceJobRunner.class);

    @Inject
    public TaskMaintenanceJobRunner(ClusterHelper clusterHelper, TaskDBService taskDBService,
                                    TaskDelegationService taskDelegationService, TaskNotificationService taskNotificationService,
                                    TaskManager taskManager, TransactionTemplate transactionTemplate) {
        this.clusterHelper = clusterHelper;
        this.taskDBService = taskDBService;
        this.taskDelegationService = taskDelegationService;
        this.taskNotificationService = taskNotificationService;
        this.taskManager = taskManager;
        this.transactionTemplate = transactionTemplate;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(@Nonnull JobRunnerRequest jobRunnerRequest) {
        logger.info("Task Manager Maintenance scan about to begin");

        performMaintenanceScan();

        logger.info("Task Manager Maintenance scan has completed");
        // Success is returned whenever performMaintenanceScan returns normally, including the
        // skipped cases; failures on single tasks are only logged.
        return  JobRunnerResponse.success("Task Manager Maintenance Scan has completed");
    }


    public void performMaintenanceScan(){
        String currentNodeId = clusterHelper.getCurrentNodeId();
        logger.debug("Current Node ID: {}", currentNodeId);

        // A null node id is taken to mean an unclustered instance, so the scan stops before any
        // task is read.
        if(currentNodeId == null){
            logger.info("Unclustered system. Skipping Maintenance scan");
            return;
        }

        // The returned list must be mutable, because its first element is removed below.
        List<TaskJson> unfinishedTasks = transactionTemplate.execute(taskDBService::getAllUnfinishedTasks);
        logger.debug("Gotten {} unfinished tasks", unfinishedTasks.size());

        if(unfinishedTasks.isEmpty()){
            return;
        }

        // Built once and shared by every task in this scan, so node liveness and running counts
        // are a snapshot taken before any task is handled.
        TaskMaintenanceParams maintenanceParams = TaskMaintenanceParamsFactory.initialiseMaintenanceParams(currentNodeId,
                                                                                taskDBService, unfinishedTasks, clusterHelper, transactionTemplate);


        // Only the head of the list is handled with topOfQueue true; removing it leaves the loop
        // below with the remaining tasks.
        TaskJson firstTask = unfinishedTasks.remove(0);
        performTaskMaintenance(firstTask, maintenanceParams, true, true);
        // The flag stays true only while every task before the current one is non-exclusive; e.g.
        // for tasks [parallel, exclusive, parallel] the three calls receive true, true, false.
        boolean allTasksAboveAreParallel = !firstTask.isExclusiveExecution();

        for(TaskJson task: unfinishedTasks){
            performTaskMaintenance(task, maintenanceParams, false, allTasksAboveAreParallel);
            allTasksAboveAreParallel &= !task.isExclusiveExecution();
        }
    }

    private void performTaskMaintenance(TaskJson task, TaskMaintenanceParams taskMaintenanceParams, boolean topOfQueue, boolean allTasksAboveAreParallel) {
        // The dead-node timeout is tested first, so alive-node checks apply only to tasks not
        // timed out there; tasks matching neither are left untouched. Any exception is logged with
        // task and node ids and swallowed so the caller's loop continues.
        try{
            if(TaskMaintenanceUtils.isTaskTimedOut(taskMaintenanceParams.getDeadNodeIds(), task)){
                logger.debug("Task {} timed out on dead node", task.getId());
                handleDeadTask(task, taskMaintenanceParams.getCurrentNodeId(), taskMaintenanceParams.getDeadNodeIds());
            } else if(TaskMaintenanceUtils.shouldBeCheckedOnAliveNodes(taskMaintenanceParams.getAliveNodeIds(), task,
                    taskMaintenanceParams.getRunningTasksPerNode(), topOfQueue, allTasksAboveAreParallel)) {
                logger.debug("Task {} should be checked on alive node", task.getId());
                handleAliveNode(task, taskMaintenanceParams.getHowLongItHasBeenMap(), taskMaintenanceParams.getCurrentNodeId());
            }
        } catch (Exception e){
            logger.error("An error occurred while handling task {} on node {} during task maintenance. error: {}",
                                            task.getId(), taskMaintenanceParams.getCurrentNodeId(), e.getMessage());
        }
    }

    private void handleAliveNode(TaskJson task, Map<String, Date> howLongHasItBeenMap, String currNodeId) throws TaskPingException, IOException, TaskCancellationException {
        // The last status change is read before the running check, so a task without one throws
        // here and is logged by performTaskMaintenance.
        long lastStatusChange = task.getLastStatusChange().getTime();

        if(task.isRunning()){
            handleRunningAliveTask(task, currNodeId, lastStatusChange);
        } else {
            handleNotRunningAliveTask(task, howLongHasItBeenMap, currNodeId, lastStatusChange);
        }
    }

    private void handleNotRunningAliveTask(TaskJson task, Map<String, Date> howLongHasItBeenMap, String currNodeId, long lastStatusChange) {
        Optional<Date> howLongHasItBeen = getHowLongItHasBeen(task, howLongHasItBeenMap);
        // The wait is measured from the later of the last status change and the last-seen time for
        // the relevant node, e.g. status change 1000 and seen time 4000 gives 4000; with no entry
        // it falls back to the status change.
        long waitingSince = howLongHasItBeen.map(date -> Math.max(date.getTime(), lastStatusChange)).orElse(lastStatusChange);
        if(task.isManagedByNode(currNodeId)){ //if the current node is the manager, if task not running, should be redelegated
            if(DateUtils.longerSince(waitingSince, TASK_TIMEOUT)){
                logger.debug("Task {} to be re-delegated", task.getId());
                // Redelegation runs in its own transaction; IO and missing-task errors are logged
                // and the callback still returns normally.
                transactionTemplate.execute(() -> {
                    try {
                        taskDelegationService.delegateTask(task.getId());
                    } catch (IOException | NoSuchTaskException e) {
                        logger.error("Non-running alive task {} could not be redelegated. error: {}", task.getId(), e.getMessage());
                    }
                    return null;
                });
            }
        } else { //otherwise, if longer since, take over the task
            // A non-managing node calls longerSince with factor 2, where the manager's check above
            // passes no factor; when it passes, the current node is recorded as the task's
            // manager.
            if(DateUtils.longerSince(waitingSince, TASK_TIMEOUT, 2)){
                logger.debug("Assign Node {} as manager in task {}", currNodeId, task.getId());
                assignNodeAsManagerInTransaction(task.getId(), currNodeId);
            }
        }
    }

    private void handleRunningAliveTask(TaskJson task, String currNodeId, long lastStatusChange) throws IOException, TaskPingException, TaskCancellationException {

        if(task.isManagedByNode(currNodeId)){
            boolean taskTimedOut = DateUtils.longerSince(lastStatusChange, TASK_TIMEOUT);
            // Cancellation needs the base timeout plus either an idle executor on the elected node
            // or the factor-2 timeout, so while the executor reports busy the task is kept until
            // the factor-2 check also passes.
            boolean shouldTerminateTask = !taskNotificationService.isExecutorBusy(task.getElectedNode()) ||
                                        DateUtils.longerSince(lastStatusChange, TASK_TIMEOUT, 2);

            if(taskTimedOut && shouldTerminateTask){ //managing node cancels the task
                logger.debug("Task {} taking too long on node {}. cancelling task...", task.getId(), task.getElectedNode());
                // Cancellation goes through TaskManager, not inside a transaction opened here.
                taskManager.cancelTask(task.getId());
            }
        } else {
            // A non-managing node claims a running task only when the factor-3 check on its last
            // status change passes.
            if(DateUtils.longerSince(lastStatusChange, TASK_TIMEOUT, 3)){
                logger.debug("Task {} to be assigned on node {}", task.getId(), currNodeId);
                assignNodeAsManagerInTransaction(task.getId(), currNodeId);
            }
        }
    }

    private void handleDeadTask(TaskJson task, @Nullable String currentNodeId, Set<String> deadNodeIds) {
        // The managing node repairs the task itself; another node claims it only when the recorded
        // manager is among the dead nodes, otherwise it does nothing.
        if(task.isManagedByNode(currentNodeId)){
            manageDeadTask(task);
        } else if(deadNodeIds.contains(task.getManagerNode())){
            assignNodeAsManagerInTransaction(task.getId(), currentNodeId);
        }
    }

    private void assignNodeAsManagerInTransaction(int taskId, String currentNodeId) {
        // A missing task is logged inside the callback, so the transaction callback returns
        // normally instead of throwing.
        transactionTemplate.execute(() -> {
            try{
                TaskDBServiceUtils.assignNodeAsManager(taskDBService, taskId, currentNodeId);
            } catch (NoSuchTaskException e){
                logger.error("Failed to assign node {} as manager to task {}. error: {}",
                                                currentNodeId, taskId, e.getMessage());
            }
            return null;
        });
    }

    private void manageDeadTask(TaskJson task) {
        transactionTemplate.execute(() -> {
            // A task still IN_PROGRESS on a dead node is killed; any other unfinished status is
            // handed to delegation again, with IO and missing-task errors only logged.
            if(task.getStatus().equals(TaskStatusEnum.IN_PROGRESS)){
                logger.debug("Task {} was running on dead node. to be terminated", task.getId());
                taskDBService.killTask(task.getId());
            } else {
                try {
                    logger.debug("Task {} to be re-delegated", task.getId());
                    taskDelegationService.delegateTask(task.getId());
                } catch (IOException | NoSuchTaskException e) {
                    logger.error("Dead task {} could not be redelegated. error: {}", task.getId(), e.getMessage());
                }
            }
            return null;
        });
    }

    /**
     * Exclusive tasks take the latest time across every node in the map, while other tasks use
     * only their elected node's entry; an empty map or absent node yields an empty Optional.
     */
    private Optional<Date> getHowLongItHasBeen(TaskJson task, Map<String, Date> howLongItHasBeenMap) {
        if(task.isExclusiveExecution()){
            return howLongItHasBeenMap.values().stream().max(Comparator.comparingLong(Date::getTime));
        } else {
            return Optional.ofNullable(howLongItHasBeenMap.get(task.getElectedNode()));
        }
    }
}
