package co.uk.dralavan.compliance.service.task;

import co.uk.dralavan.compliance.exception.task.InvalidParamsException;
import co.uk.dralavan.compliance.exception.task.InvalidTaskTypeException;
import co.uk.dralavan.compliance.exception.task.NoSuchTaskException;
import co.uk.dralavan.compliance.json.task.LogLevelEnum;
import co.uk.dralavan.compliance.json.task.TaskCreationJson;
import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.json.task.TaskLogJson;
import co.uk.dralavan.compliance.json.task.TaskStatusEnum;
import co.uk.dralavan.compliance.json.task.TaskTypeEnum;
import co.uk.dralavan.compliance.json.task.search.TaskSearchFilterJson;
import co.uk.dralavan.compliance.search.SearchResponse;

import com.atlassian.annotations.Internal;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.List;

import net.java.ao.Query;

/**
 * DB access for tasks, their logs and their progress counters. updateTask checks fields before
 * writing, while updateTaskNoVerification and updateLastStatusChange do not and are internal.
 */
public interface TaskDBService {
    /**
     * Adds a new task to the DB.
     * @param taskCreationJson - The json used for task creation
     * @return The created json
     */

    TaskJson addTask(TaskCreationJson taskCreationJson, String clusterIdentifier, String creator) throws InvalidTaskTypeException, InvalidParamsException;
    /**
     * Gets dbTask info.
     *
     * @param id taskId
     * @return created dbTask
     */
    @Nullable
    TaskJson getTask(int id);

    /**
     * Used for tasks that are not running, where updating the DB is the whole cancellation. An
     * unknown id changes nothing.
     */
    void cancelTask(int id);

    /**
     * Updates a dbTask
     *
     * @param task dbTask to be updated (with new info)
     * @throws NoSuchTaskException      if id not found in DB
     * @throws IllegalArgumentException if argument task doesn't has id
     */
    TaskJson updateTask(@Nonnull TaskJson task) throws NoSuchTaskException, IllegalArgumentException;
    /**
     * INTERNAL AND UNSUPPORTED
     * <br>
     * WARNING: This method does not properly check/escape any of the updated fields.
     * Avoid direct calls to this method, instead call {@link #updateTask(TaskJson)}
     *
     * @param task task to be updated (with new info)
     * @throws NoSuchTaskException if id not found in DB
     */
    @Internal
    TaskJson updateTaskNoVerification(@Nonnull TaskJson task) throws NoSuchTaskException;
    void killTask(int id);

    TaskLogJson addTaskLog(int taskId, LogLevelEnum logLevel, String message);
    TaskLogJson addTaskLog(int taskId, LogLevelEnum logLevel, String message, Long pageId, Long spaceId, String spaceKey);

    SearchResponse<TaskLogJson> searchTaskLogs(int taskId, int limit) throws NoSuchTaskException;
    SearchResponse<TaskLogJson> searchTaskLogs(int taskId, int limit, boolean expand) throws NoSuchTaskException;
    SearchResponse<TaskLogJson> searchTaskLogs(int taskId, int limit, boolean expand, boolean oldestFirst) throws NoSuchTaskException;
    SearchResponse<TaskLogJson> searchTaskLogs(int taskId, int limit, String
            cursor, List<String> logLevels, boolean expand, boolean oldestFirst) throws NoSuchTaskException;
    SearchResponse<TaskJson> searchTasks(int limit, String cursor, TaskSearchFilterJson filter, boolean oldestFirst);
    void executeForTasks(TaskSearchFilterJson filter, TaskFunction function);

    List<TaskJson> getAllTasksByStatuses(TaskStatusEnum... statuses);


    TaskJson getLastTaskByTypeAndStatus(TaskTypeEnum taskType, TaskStatusEnum... statuses);
    /**
     * "Unfinished" means exactly these four statuses. Any status not listed here is left out of
     * the result.
     */
    default List<TaskJson> getAllUnfinishedTasks(){
        return getAllTasksByStatuses(TaskStatusEnum.PENDING, TaskStatusEnum.DELEGATED, TaskStatusEnum.READY_TO_EXECUTE, TaskStatusEnum.IN_PROGRESS);
    }

    TaskJson getLastSuccessfulTaskOfType(TaskTypeEnum type);

    /**
     * Terminate all tasks in DB which are in a running state on the given node.
     * @param electedNodeId id of the node the tasks were elected to
     */
    void terminateRunningTasks(String electedNodeId);

    void incrementSuccessValue(int taskId, int amount);
    void incrementFailedValue(int taskId, int amount);
    void incrementWarningValue(int taskId, int amount);
    void updateTotalCount(int taskId, int totalCount);
    void incrementTotalCount(int taskId, int toAdd);
    void updateSkipped(int taskId);
    /**
     * Runs a caller-built Query directly against the task table.
     */
    List<TaskJson> runQueryOnTaskTable(Query query);
    /**
     * Updates the last status change date of a task.
     *
     * @param taskId id of the task
     * @param lastStatusChange date of the last status change
     * @return the updated task
     */
    @Internal
    TaskJson updateLastStatusChange(int taskId, Date lastStatusChange);
}
