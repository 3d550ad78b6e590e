/*
 * Runs a stored task on this node when the task has been handed to it in DELEGATED status. The
 * task is read and marked READY_TO_EXECUTE inside TransactionTemplate transactions. Before
 * marking, the code waits briefly for the local executor to be ready and refuses a non-exclusive
 * task while an exclusive one is IN_PROGRESS. Non-exclusive tasks go straight to the executor.
 * Exclusive tasks are submitted only while holding a cluster-wide named lock, and only when no
 * other task is ready or running.
 */
package co.uk.dralavan.compliance.service.task;

import co.uk.dralavan.compliance.exception.task.NoSuchTaskException;
import co.uk.dralavan.compliance.exception.task.TaskCancellationException;
import co.uk.dralavan.compliance.exception.task.TaskExecutionException;
import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.json.task.TaskStatusEnum;
import co.uk.dralavan.compliance.task.TaskExecutor;
import co.uk.dralavan.compliance.utils.task.TaskDBServiceUtils;

import com.atlassian.beehive.ClusterLockService;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

@Named("taskExecutionService")
public class TaskExecutionService {
    private final TaskExecutor taskExecutor;
    private final TaskDBService taskDBService;
    private final ClusterLockService clusterLockService;
    /**
     * Every caller that asks ClusterLockService for this name gets the same lock, so exclusive
     * submissions across the cluster are serialised on it.
     */
    private static final String COMPLIANCE_TASK_CLUSTER_LOCK = "COMPLIANCE_TASK";
    /**
     * Used only for the start-up jitter in handleExclusiveTask.
     */
    private final Random random = new Random();
    private final TransactionTemplate transactionTemplate;

    @Inject
    public TaskExecutionService(TaskExecutor taskExecutor,
                                TaskDBService taskDBService,
                                ClusterLockService clusterLockService,
                                TransactionTemplate transactionTemplate) {
        this.taskExecutor = taskExecutor;
        this.taskDBService = taskDBService;
        this.clusterLockService = clusterLockService;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Reflects only this node's executor, not tasks running elsewhere in the cluster.
     */
    public boolean isBusy() {
        return taskExecutor.getRunningTask() != null;
    }

    /**
     * A task in any status other than DELEGATED returns quietly, so a repeated call for a task
     * already marked or running does nothing.
     */
    public void runTask(int taskId) throws TaskExecutionException, InterruptedException {
        TaskJson taskJson = transactionTemplate.execute(() -> taskDBService.getTask(taskId));
        if (!isDelegated(taskJson)) {
            return;
        }
        if (!isExecutorReady()) {
            throw new TaskExecutionException("Executor thread failed to initialise");
        }
        // Checked before the task is marked ready, so a task that cannot start now stays
        // DELEGATED and is picked up again later.
        if (!taskJson.isExclusiveExecution() && isExclusiveTaskRunning()) {
            throw new TaskExecutionException("An exclusive task is in progress");
        }
        // Marking happens before the exclusive lock is taken, so nodes racing for the lock can
        // count this task in isOnlyOneTaskReadyToExecute.
        boolean taskMarked = markTaskAsReady(taskJson.getId());
        if (!taskMarked) {
            throw new TaskExecutionException("Task could not be marked as ready to execute");
        }
        if (taskJson.isExclusiveExecution()) {
            handleExclusiveTask(taskJson);
        } else {
            taskExecutor.submitTask(taskJson);
        }
    }

    /**
     * Goes only to this node's executor; no database status is changed here.
     */
    public void cancelTask(int taskId) throws TaskCancellationException {
        taskExecutor.cancelTaskWithId(taskId);
    }

    private void handleExclusiveTask(TaskJson taskJson) throws TaskExecutionException, InterruptedException {
        Lock lock = clusterLockService.getLockForName(COMPLIANCE_TASK_CLUSTER_LOCK);
        // Blocks the calling thread for up to 30 minutes waiting for the lock, and throws if it is
        // still held after that.
        if (!lock.tryLock(30, TimeUnit.MINUTES)) {
            throw new TaskExecutionException("Exclusive cluster lock found with no reported running tasks");
        }
        try {
            // Random delay so nodes racing for the lock see each other's ready tasks
            long randomOffset = random.nextInt(40) + 10;
            Thread.sleep(250 + randomOffset);
            // The count includes this task, so more than one READY_TO_EXECUTE or IN_PROGRESS task
            // means another task is competing or running. The lock is still released in finally.
            if (!isOnlyOneTaskReadyToExecute()) {
                throw new TaskExecutionException(
                        String.format("Other task awaiting start on cluster. cannot start on %s", taskJson.getElectedNode()));
            }
            taskExecutor.submitTask(taskJson);
        } finally {
            lock.unlock();
        }
    }

    private boolean isExecutorReady() throws InterruptedException {
        // Checks four times with sleeps of 20, 40, 80 and 160 ms, about 300 ms in all, and once more
        // after the last sleep.
        for (int waitTime = 20; waitTime <= 240; waitTime = waitTime * 2) {
            if (taskExecutor.isReady()) {
                return true;
            }
            Thread.sleep(waitTime);
        }
        // This extra check means a ready state reached during the last 160 ms sleep is still seen.
        return taskExecutor.isReady();
    }

    private boolean markTaskAsReady(int taskId) {
        return transactionTemplate.execute(() -> {
            try {
                // A missing task becomes false here, and runTask turns that into a
                // TaskExecutionException.
                TaskDBServiceUtils.updateTaskStatus(taskDBService, taskId, TaskStatusEnum.READY_TO_EXECUTE);
                return true;
            } catch (NoSuchTaskException e) {
                return false;
            }
        });
    }

    private boolean isExclusiveTaskRunning() {
        return transactionTemplate.execute(() -> {
            // Only IN_PROGRESS tasks are checked, so an exclusive task that is READY_TO_EXECUTE
            // but not yet started does not block here.
            List<TaskJson> runningTasks = taskDBService.getAllTasksByStatuses(TaskStatusEnum.IN_PROGRESS);
            return runningTasks.stream()
                    .anyMatch(TaskJson::isExclusiveExecution);
        });
    }

    private boolean isDelegated(TaskJson task) {
        return task.getStatus().equals(TaskStatusEnum.DELEGATED);
    }

    private boolean isOnlyOneTaskReadyToExecute() {
        return transactionTemplate.execute(() -> {
            int numTasksReadyToExecute = taskDBService.getAllTasksByStatuses(TaskStatusEnum.READY_TO_EXECUTE, TaskStatusEnum.IN_PROGRESS).size();
            // With only this task marked, the count is 1 and the result is true. With one other
            // ready or running task, the count is 2 and the result is false.
            return numTasksReadyToExecute <= 1;
        });
    }
}
