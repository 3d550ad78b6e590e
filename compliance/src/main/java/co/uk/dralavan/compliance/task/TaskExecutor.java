/*
 * Runs submitted tasks one at a time on a single background thread. Exclusive tasks also hold a
 * named cluster lock, so only one of them runs across all nodes at once. The volatile runningTask
 * field records the task in progress. getRunningTask and the cancel methods read it from other
 * threads, while the executor thread sets and clears it. After every submission, whatever its
 * outcome, all nodes are alerted through TaskNotificationService.
 */
package co.uk.dralavan.compliance.task;

import co.uk.dralavan.compliance.exception.task.TaskCancellationException;
import co.uk.dralavan.compliance.exception.task.TaskPingException;
import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.service.task.TaskDBService;
import co.uk.dralavan.compliance.service.task.TaskNotificationService;
import co.uk.dralavan.compliance.task.tasks.TaskFactory;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("taskExecutor")
public class TaskExecutor {

    /**
     * Written by the executor thread and read by request threads. It is volatile so those readers
     * see the current task or null.
     */
    private volatile TaskRunnable runningTask;
    private final TaskFactory taskFactory;
    private final UserAccessor userAccessor;
    private final TaskDBService taskDBService;
    /**
     * A single worker thread, so submitted tasks queue and run strictly in submission order.
     */
    private final ExecutorService executorService;
    private final TransactionTemplate transactionTemplate;
    /**
     * The same lock name is used on every node, which makes exclusive execution cluster-wide.
     */
    private static final String COMPLIANCE_TASK_CLUSTER_EXECUTION = "COMPLIANCE_TASK_EXECUTION";
    private final ClusterLockService clusterLockService;
    private final TaskNotificationService taskNotificationService;
    private static final Logger logger = LoggerFactory.getLogger(TaskExecutor.class);

    @Inject
    public TaskExecutor(TaskDBService taskDBService, TaskFactory taskFactory, UserAccessor userAccessor, TransactionTemplate transactionTemplate, ClusterLockService clusterLockService,
                        TaskNotificationService taskNotificationService) {
        this.taskDBService = taskDBService;
        this.taskFactory = taskFactory;
        this.userAccessor = userAccessor;
        this.transactionTemplate = transactionTemplate;
        this.clusterLockService = clusterLockService;
        this.taskNotificationService = taskNotificationService;
        executorService = Executors.newSingleThreadExecutor();
    }

    public void submitTask(TaskJson task) {
        // The creator's user and the runnable are built on the caller's thread, before the work is
        // queued.
        ConfluenceUser user = userAccessor.getUserByKey(new UserKey(task.getCreator()));
        TaskRunnable taskRunnable = taskFactory.getTask(user, task);
        executorService.submit(() -> {
            try {
                if (task.isExclusiveExecution()) {
                    runExclusiveTask(taskRunnable);
                } else {
                    runNonExclusiveTask(taskRunnable);
                }
            } catch (RuntimeException e) {
                // A failure outside the task body is logged here; the nodes are still alerted.
                logger.error("Task {} failed: {}", task.getId(), e.getMessage(), e);
            }

            // Alert all nodes that the task has finished
            try {
                // Runs after the task succeeds, fails or is skipped because the lock was not
                // acquired, so nodes hear about every submission.
                taskNotificationService.alertAllNodes();
            } catch (TaskPingException | IOException e) {
                logger.error("An error occurred while alerting the node {}", e.getMessage());
            }
        });
    }

    public boolean isReady() {
        // Nothing in this class shuts the executor down, so this stays true for the bean's
        // lifetime.
        return !executorService.isShutdown() && !executorService.isTerminated();
    }

    public TaskJson getRunningTask(){
        TaskRunnable task = runningTask;
        if (task != null) {
            // Returns the task as currently stored in the database, read inside a transaction, not
            // the in-memory runnable.
            return transactionTemplate.execute(() -> taskDBService.getTask(task.getTaskId()));
        }
        return null;
    }

    public void cancelTaskWithId(int taskId) throws TaskCancellationException {
        TaskRunnable task = runningTask;
        // A different or absent running task leaves everything untouched.
        if (task != null && task.getTaskId() == taskId) {
            cancelCurrentTask();
        }
    }

    public void cancelCurrentTask() throws TaskCancellationException {
        // Read once, so the task cancelled, waited for and killed below is the one running now.
        TaskRunnable task = runningTask;
        // If nothing is running or the task is already cancelled, the method goes straight to
        // clearing runningTask.
        if (task != null && !task.isCancelled()) {
            // Sets the task's own flag and marks it cancelled in the database.
            task.cancel();
            try {
                // Polls once a second for the task to report itself cancelled or end, waiting at
                // most 10 seconds for that. The wait runs beside the executor thread, not queued
                // behind the task it waits for.
                CompletableFuture.runAsync(() -> {
                    do {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    } while (runningTask == task && !task.isCancelled());
                }).get(10L, TimeUnit.SECONDS);
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    // Restore the interrupt flag
                    Thread.currentThread().interrupt();
                }
                // Task did not stop within the wait, so kill it
                if (!task.isCancelled()) {
                    // Marks the task killed in the database and interrupts its thread. The
                    // exception then tells the caller that a normal cancel did not take effect.
                    task.kill();
                    throw new TaskCancellationException();
                }
            }
        }
        // Also reached when nothing was running or the task was already cancelled. A task that
        // started since is left registered.
        if (runningTask == task) {
            runningTask = null;
        }
    }

    private void runExclusiveTask(TaskRunnable taskRunnable) {
        ClusterLock clusterLock = clusterLockService.getLockForName(COMPLIANCE_TASK_CLUSTER_EXECUTION);
        try {
            // Waits up to 30 minutes for the lock on the executor's only thread, so every queued
            // task waits as well.
            if (clusterLock.tryLock(30, TimeUnit.MINUTES)) {
                try {
                    runningTask = taskRunnable;
                    taskRunnable.runTask();
                } finally {
                    // Cleared and unlocked even if runTask throws.
                    runningTask = null;
                    clusterLock.unlock();
                }
            } else {
                // The task never runs and its stored status is not changed here.
                logger.error("Failed to acquire execution lock");
            }

        } catch (InterruptedException e) {
            // Interrupted while waiting for the lock, so the task is not run.
            Thread.currentThread().interrupt();
        }
    }

    private void runNonExclusiveTask(TaskRunnable taskRunnable) {
        // No cluster lock is taken, so this can run alongside an exclusive task on another node.
        runningTask = taskRunnable;
        try {
            taskRunnable.runTask();
        } finally {
            runningTask = null;
        }
    }
}
