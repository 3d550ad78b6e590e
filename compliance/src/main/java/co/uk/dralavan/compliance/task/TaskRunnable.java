/*
 * Base class for a task. Subclasses supply execute, and runTask wraps it with database status
 * updates: IN_PROGRESS at the start, then FAILED, SUCCESS, SUCCESS_WITH_ERRORS or CANCELLED at the
 * end. call and get both delegate to runTask, so a task can be handed to either a Callable or a
 * Supplier consumer. cancel and kill are called from other threads. They set a volatile flag and
 * update the database, and kill also interrupts the thread recorded while execute runs. Helper
 * methods let subclasses write logs and the total count, each in its own transaction.
 */
package co.uk.dralavan.compliance.task;

import co.uk.dralavan.compliance.exception.task.NoSuchTaskException;
import co.uk.dralavan.compliance.exception.task.TaskExecutionException;
import co.uk.dralavan.compliance.json.task.LogLevelEnum;
import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.json.task.TaskStatusEnum;
import co.uk.dralavan.compliance.service.task.TaskDBService;
import co.uk.dralavan.compliance.utils.task.TaskLogUtils;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TaskRunnable implements Callable<TaskStatusEnum>, Supplier<TaskStatusEnum>{

    protected final TaskDBService taskDBService;
    /**
     * The key used in every database call this class makes.
     */
    protected final int taskId;
    private final String paramsJson;
    private final ConfluenceUser actingUser;
    /**
     * Set by a cancelling thread and read by the running thread, hence volatile.
     */
    private volatile boolean cancelled = false;
    /** The thread running execute, while it runs. */
    private volatile Thread taskThread;
    @ComponentImport
    protected final TransactionTemplate transactionTemplate;
    private static final Logger logger = LoggerFactory.getLogger(TaskRunnable.class);

    protected TaskRunnable(TaskDBService taskDBService, int taskId, String paramsJson, ConfluenceUser actingUser, TransactionTemplate transactionTemplate) {
        this.taskDBService = taskDBService;
        this.taskId = taskId;
        this.paramsJson = paramsJson;
        this.actingUser = actingUser;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * An InterruptedException ends the task without marking it failed. Any other exception marks
     * it failed.
     */
    public abstract void execute() throws InterruptedException, TaskExecutionException;

    @Override
    public TaskStatusEnum call() {
        return runTask();
    }

    @Override
    public TaskStatusEnum get() {
        return runTask();
    }

    public TaskStatusEnum runTask() {
        // A task cancelled before it starts returns CANCELLED without any database update.
        if (cancelled){
            return TaskStatusEnum.CANCELLED;
        }
        // Sets the acting user on the current thread so execute runs with that user's identity.
        // It is cleared once execute ends, so later work on a pooled thread does not run as it.
        AuthenticatedUserThreadLocal.set(actingUser);
        // Runs before taskThread is recorded, so a kill during initialisation does not interrupt
        // this thread.
        initialiseTask();
        taskThread = Thread.currentThread();
        try {
            execute();
        } catch (InterruptedException e) {
            // The interrupt flag is kept and execution falls through to finishTask. That records
            // CANCELLED when the flag is set, otherwise a status from the counts.
            Thread.currentThread().interrupt();
        } catch (Exception e){
            // The exception message may be null; it is passed on as is.
            return failTask(e.getMessage());
        } finally {
            taskThread = null;
            AuthenticatedUserThreadLocal.reset();
        }
        return finishTask();
    }

    private void initialiseTask() {
        transactionTemplate.execute(() -> {
            TaskJson payload = TaskJson.builder()
                    .id(taskId)
                    .status(TaskStatusEnum.IN_PROGRESS)
                    .timeStarted(new Date())
                    .build();
            try {
                // The retry sleeps inside the transaction callback. If the task is still missing
                // afterwards, execute runs anyway.
                taskDBService.updateTask(payload);
            } catch (NoSuchTaskException e) {
                // Retry once after 5 seconds if the task is not yet found
                try {
                    Thread.sleep(5000);
                    taskDBService.updateTask(payload);
                } catch (InterruptedException err) {
                    Thread.currentThread().interrupt();
                } catch (NoSuchTaskException ex) {
                    logger.error("Task {} could not be found when trying to initialise task for execution", taskId);
                }
            }
            return null;
        });
    }

    private TaskStatusEnum failTask(String errMessage){
        // The error log is written in its own transaction before the status update.
        addErrorLog(errMessage);
        return transactionTemplate.execute(() -> {
            TaskJson payload = TaskJson.builder()
                    .id(taskId)
                    .status(TaskStatusEnum.FAILED)
                    .timeEnded(new Date())
                    .build();
            try {
                taskDBService.updateTask(payload);
            } catch (NoSuchTaskException e) {
                // A missing task is only printed; FAILED is still returned.
                e.printStackTrace();
            }
            return TaskStatusEnum.FAILED;
        });
    }

    private TaskStatusEnum finishTask() {
        return transactionTemplate.execute(() -> {
            // Counts are read back from the database, so they include whatever execute recorded.
            TaskJson task = taskDBService.getTask(taskId);
            TaskStatusEnum statusEnum;
            // Cancellation wins over the counts.
            if (cancelled) {
                statusEnum = TaskStatusEnum.CANCELLED;
            }
            else if (task.getSuccess() == task.getTotalCount()){
                statusEnum = TaskStatusEnum.SUCCESS;
            }
            else if (task.getSuccess() == 0){
                statusEnum = TaskStatusEnum.FAILED;
            }
            else{
                statusEnum = TaskStatusEnum.SUCCESS_WITH_ERRORS;
            }
            TaskJson payload = TaskJson.builder()
                    .id(taskId)
                    .timeEnded(new Date())
                    .status(statusEnum)
                    .build();
            try {
                taskDBService.updateTask(payload);
            } catch (NoSuchTaskException e) {
                logger.error("Task {} could not be found when trying to finish task execution", taskId);
            }
            // The value runTask returns to its caller.
            return statusEnum;
        });
    }

    protected void addTaskLog(LogLevelEnum logLevelEnum, String message, Long pageId, Long spaceId, String spaceKey) {
        transactionTemplate.execute(() -> {
            taskDBService.addTaskLog(taskId, logLevelEnum, message, pageId, spaceId, spaceKey);
            return null;
        });
        // Formatter prints null arguments as "null". An error log therefore reads "message, for
        // page ID null, in space null".
        TaskLogUtils.addTaskLogForLogger(logger, logLevelEnum, String.format("%s, for page ID %d, in space %s", message, pageId, spaceKey));
    }

    protected void addTaskLog(LogLevelEnum logLevelEnum, String message) {
        transactionTemplate.execute(() -> {
            taskDBService.addTaskLog(taskId, logLevelEnum, message);
            return null;
        });
        TaskLogUtils.addTaskLogForLogger(logger, logLevelEnum, message);
    }

    protected void addErrorLog(String message){
        // Error logs carry no page or space.
        addTaskLog(LogLevelEnum.ERROR, message, null, null, null);
    }

    public void cancel() {
        // The flag is set before the database write, so the running thread sees the cancellation
        // without waiting for the transaction.
        this.cancelled = true;
        transactionTemplate.execute(() -> {
            taskDBService.cancelTask(taskId);
            return null;
        });
    }

    public void kill() {
        this.cancelled = true;
        transactionTemplate.execute(() -> {
            taskDBService.killTask(taskId);
            return null;
        });
        // Interrupts the thread running the task, if execute is still running.
        Thread thread = taskThread;
        // Null when execute is not running, so nothing is interrupted.
        if (thread != null) {
            thread.interrupt();
        }
    }

    public boolean isCancelled() {
        TaskStatusEnum taskStatus = transactionTemplate.execute(() -> {
            TaskJson taskJson = taskDBService.getTask(taskId);
            return taskJson.getStatus();
        });
        // True if the calling thread, not the task thread, is interrupted, or if the flag is set
        // and the database says CANCELLED. A status changed only in the database, without the
        // flag, gives false.
        return Thread.currentThread().isInterrupted() ||
                cancelled && taskStatus.equals(TaskStatusEnum.CANCELLED);
    }

    protected void updateTotalCount(int totalCount) {
        transactionTemplate.execute(() -> {
            // finishTask compares the success count against this total to choose the final status.
            taskDBService.updateTotalCount(taskId, totalCount);
            return null;
        });
    }

    protected TaskDBService getTaskService() {
        return taskDBService;
    }

    protected int getTaskId() {
        return taskId;
    }

    protected String getParamsJson() {
        return paramsJson;
    }

    protected ConfluenceUser getActingUser() {
        return actingUser;
    }

    protected TransactionTemplate getTransactionTemplate() {
        return transactionTemplate;
    }
}
