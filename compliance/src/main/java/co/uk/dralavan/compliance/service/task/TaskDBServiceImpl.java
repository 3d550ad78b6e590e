/*
 * Creates, reads, updates and searches task rows and their log rows in Active Objects, handing
 * JSON views back to callers. addTask checks the task type and its params JSON before any row is
 * written. The search methods parse a cursor through a helper, build a page query and a separate
 * count query from the same filter, and let the helper assemble the response. executeForTasks and
 * getAllTasks walk the pages 50 at a time, oldest first, until the response gives no next cursor.
 * Each counter method reads the row, changes one field, stamps it and saves it within a single
 * call.
 */
package co.uk.dralavan.compliance.service.task;

import co.uk.dralavan.compliance.entity.task.Task;
import co.uk.dralavan.compliance.entity.task.TaskLog;
import co.uk.dralavan.compliance.exception.task.InvalidParamsException;
import co.uk.dralavan.compliance.exception.task.InvalidTaskTypeException;
import co.uk.dralavan.compliance.exception.task.NoSuchTaskException;
import co.uk.dralavan.compliance.json.task.LogLevelEnum;
import co.uk.dralavan.compliance.json.task.TaskCreationJson;
import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.json.task.TaskLogJson;
import co.uk.dralavan.compliance.json.task.TaskStatusEnum;
import co.uk.dralavan.compliance.json.task.TaskTypeEnum;
import co.uk.dralavan.compliance.json.task.params.BulkChangeCQLParams;
import co.uk.dralavan.compliance.json.task.params.BulkSpaceParams;
import co.uk.dralavan.compliance.json.task.params.SensitiveDataScanParams;
import co.uk.dralavan.compliance.json.task.search.LogSearchCursor;
import co.uk.dralavan.compliance.json.task.search.TaskLogSearchFilterJson;
import co.uk.dralavan.compliance.json.task.search.TaskSearchCursor;
import co.uk.dralavan.compliance.json.task.search.TaskSearchFilterJson;
import co.uk.dralavan.compliance.search.SearchResponse;
import co.uk.dralavan.compliance.task.search.TaskLogSearchHelper;
import co.uk.dralavan.compliance.task.search.TaskSearchHelper;
import co.uk.dralavan.compliance.utils.task.TaskDBServiceUtils;
import co.uk.dralavan.compliance.utils.task.TaskVerificationUtils;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Active Objects store for tasks and their logs. Statuses are stored as enum names in strings.
 * Each counter or status change here stamps lastStatusChange before save.
 */
@Named("taskDBService")
public class TaskDBServiceImpl implements TaskDBService {
    /**
     * Every Task and TaskLog read, create, count and save in this class goes through this handle.
     */
    @ComponentImport
    private final ActiveObjects activeObjects;
    /**
     * Used only when searchTaskLogs is asked to expand its results, together with spaceService, to
     * enrich each log with page and space details.
     */
    @ComponentImport
    private final CQLSearchService cqlSearchService;
    @ComponentImport
    private final SpaceService spaceService;

    /**
     * All three collaborators are injected and kept for the life of the component; nothing here
     * replaces them.
     */
    @Inject
    public TaskDBServiceImpl(ActiveObjects activeObjects,
                             CQLSearchService cqlSearchService,
                             SpaceService spaceService) {
        this.activeObjects = activeObjects;
        this.cqlSearchService = cqlSearchService;
        this.spaceService = spaceService;
    }

    @Override
    public TaskJson addTask(TaskCreationJson taskCreationJson,
                            String clusterIdentifier,
                            String creator) throws InvalidTaskTypeException, InvalidParamsException {
        // An unknown task type is rejected before anything else. The params JSON is checked for
        // that type before the row is created, so a rejected request writes nothing.
        TaskTypeEnum taskTypeEnum = getTaskTypeEnum(taskCreationJson.getTaskType()).orElseThrow(InvalidTaskTypeException::new);
        if (!isValidParams(taskTypeEnum, taskCreationJson.getParamsJson())) {
            throw new InvalidParamsException();
        }
        // The params string is stored as the caller sent it, not re-serialised from the parsed
        // object, so its exact text survives into the row.
        return TaskDBServiceUtils.createDefaultTask(activeObjects, taskTypeEnum, taskCreationJson.getParamsJson(), creator, clusterIdentifier);
    }

    @Override
    @Nullable
    public TaskJson getTask(int taskId) {
        Task task = activeObjects.get(Task.class, taskId);
        // activeObjects.get gives no row for an unknown id, and that result goes straight to
        // toTaskJson, which is why the method is marked @Nullable.
        return TaskJson.toTaskJson(task);
    }

    /**
     * Returns the live entity rather than a JSON copy, so the counter and timestamp methods below
     * can set fields on it and save it in place.
     */
    private Task getTaskInterface(int taskId) {
        return activeObjects.get(Task.class, taskId);
    }

    @Override
    public void cancelTask(int taskId) {
        Task task = activeObjects.get(Task.class, taskId);
        // An unknown id is ignored without error, so cancelling twice or cancelling a deleted task
        // is a no-op.
        if (task == null) {
            return;
        }
        String status = task.getTaskStatus();
        // Four statuses can be cancelled. A task already in a finished state such as CANCELLED or
        // TERMINATED keeps its status and times.
        boolean canBeCancelled = Stream.of(TaskStatusEnum.PENDING,
                TaskStatusEnum.DELEGATED,
                        TaskStatusEnum.READY_TO_EXECUTE,
                TaskStatusEnum.IN_PROGRESS)
                .anyMatch(taskStatusEnum -> taskStatusEnum.name().equals(status));
        if (canBeCancelled) {
            task.setTaskStatus(TaskStatusEnum.CANCELLED.name());
            task.setTimeEnded(new Date());
            task.setLastStatusChange(new Date());
            task.save();
        }
    }

    @Override
    public TaskJson updateTask(@Nonnull TaskJson update) throws NoSuchTaskException, IllegalArgumentException {
        TaskVerificationUtils.verifyTaskUpdate(update);
        return TaskDBServiceUtils.applyTaskUpdate(activeObjects, update);
    }

    @Override
    public TaskJson updateTaskNoVerification(@Nonnull TaskJson update) throws NoSuchTaskException {
        return TaskDBServiceUtils.applyTaskUpdate(activeObjects, update);
    }

    /**
     * Narrower than cancelTask: only PENDING and IN_PROGRESS become TERMINATED, while DELEGATED
     * and READY_TO_EXECUTE tasks are left as they are.
     */
    @Override
    public void killTask(int taskId) {
        Task task = activeObjects.get(Task.class, taskId);
        String status = task.getTaskStatus();
        // Status names are compared as exact strings, so a stored status must match the enum name
        // exactly to be terminated.
        if (status.equals(TaskStatusEnum.PENDING.name()) ||
                status.equals(TaskStatusEnum.IN_PROGRESS.name())) {
            task.setTaskStatus(TaskStatusEnum.TERMINATED.name());
            task.setLastStatusChange(new Date());
            task.setTimeEnded(new Date());
            task.save();
        }
    }

    @Override
    public TaskLogJson addTaskLog(int taskId, LogLevelEnum logLevelEnum, String message) {
        // The DBParam names must match the TaskLog column names. TASK_ID links the log to its
        // task, and no check is made here that the task exists.
        TaskLog taskLog = activeObjects.create(TaskLog.class,
                new DBParam("TIME_CREATED", new Date()),
                new DBParam("MESSAGE", message),
                new DBParam("LOG_LEVEL", logLevelEnum.name()),
                new DBParam("TASK_ID", taskId));
        return TaskLogJson.toTaskLogJson(taskLog);
    }

    @Override
    public TaskLogJson addTaskLog(int taskId, LogLevelEnum logLevelEnum, String message, Long pageId, Long spaceId, String spaceKey) {
        // Also records page and space context. Null ids and keys are stored as passed.
        TaskLog taskLog = activeObjects.create(TaskLog.class,
                new DBParam("TIME_CREATED", new Date()),
                new DBParam("MESSAGE", message),
                new DBParam("LOG_LEVEL", logLevelEnum.name()),
                new DBParam("PAGE_ID", pageId),
                new DBParam("SPACE_ID", spaceId),
                new DBParam("SPACE_KEY", spaceKey),
                new DBParam("TASK_ID", taskId));
        return TaskLogJson.toTaskLogJson(taskLog);
    }

    @Override
    public SearchResponse<TaskLogJson> searchTaskLogs(int taskId, int limit) throws NoSuchTaskException {
        // Convenience overloads: first page (no cursor), an empty log-level list and, unless
        // stated, oldest first.
        return searchTaskLogs(taskId, limit, null, new ArrayList<>(), false, true);
    }

    @Override
    public SearchResponse<TaskLogJson> searchTaskLogs(int taskId,
                                                      int limit,
                                                      boolean expand) throws NoSuchTaskException {
        return searchTaskLogs(taskId, limit, null, new ArrayList<>(), expand, true);
    }

    @Override
    public SearchResponse<TaskLogJson> searchTaskLogs(int taskId,
                                                      int limit,
                                                      boolean expand,
                                                      boolean oldestFirst) throws NoSuchTaskException {
        return searchTaskLogs(taskId, limit, null, new ArrayList<>(), expand, oldestFirst);
    }

    @Override
    public SearchResponse<TaskLogJson> searchTaskLogs(int taskId,
                                                      int limit,
                                                      String cursor,
                                                      List<String> logLevels,
                                                      boolean expand,
                                                      boolean oldestFirst) throws NoSuchTaskException {
        TaskLogSearchFilterJson filter = new TaskLogSearchFilterJson(taskId, logLevels);
        Task task = activeObjects.get(Task.class, taskId);
        // An unknown task fails before any log query runs.
        if (task == null) {
            throw new NoSuchTaskException(taskId);
        }
        TaskLogSearchHelper taskLogSearchHelper = new TaskLogSearchHelper();
        // A null cursor, as passed by the shorter overloads, is handed to the helper to mean the
        // first page.
        LogSearchCursor searchCursor = taskLogSearchHelper.parseCursor(cursor);
        // The page query combines the cursor position, the task id and log-level filter, the page
        // size and the sort direction. The helper decides how these map to SQL.
        Query query = taskLogSearchHelper.generateQuery(searchCursor, filter, limit, oldestFirst);
        TaskLog[] taskLogs = activeObjects.find(TaskLog.class, query);
        // Arrays.asList is wrapped in a new ArrayList so that the list handed to the response
        // builder is resizable.
        List<TaskLogJson> logs = new ArrayList<>(Arrays.asList(
                expand ? TaskLogJson.toTaskLogJsons(taskLogs, cqlSearchService, spaceService) : TaskLogJson.toTaskLogJsons(taskLogs)));
        // The count uses only the filter, not the cursor, so totalCount covers every page.
        int totalCount = activeObjects.count(TaskLog.class, taskLogSearchHelper.generateCountQuery(filter));
        // The helper builds the result from the total, the page size, the parsed cursor and this
        // page's logs. It also decides whether a next cursor exists.
        return taskLogSearchHelper.generateSearchResponse(totalCount, limit, searchCursor, logs);
    }

    /**
     * Unlike searchTaskLogs, no row is checked first, so a filter that matches nothing simply
     * yields an empty page and a zero total.
     */
    @Override
    public SearchResponse<TaskJson> searchTasks(int limit, String cursor, TaskSearchFilterJson filter, boolean oldestFirst) {
        TaskSearchHelper taskSearchHelper = new TaskSearchHelper();
        TaskSearchCursor searchCursor = taskSearchHelper.parseCursor(cursor);
        Query query = taskSearchHelper.generateQuery(searchCursor, filter, limit, oldestFirst);
        List<TaskJson> tasks = TaskJson.toTaskJsonList(activeObjects.find(Task.class, query));
        // As with logs, totalCount ignores the cursor and counts every task matching the filter.
        int totalCount = activeObjects.count(Task.class, taskSearchHelper.generateCountQuery(filter));
        return taskSearchHelper.generateSearchResponse(totalCount, limit, searchCursor, tasks);
    }

    /**
     * Runs taskFunction on every task matching the filter, one page at a time and oldest first.
     * Since no checked exception is declared, anything thrown from execute is unchecked and stops
     * the walk at that task.
     */
    @Override
    public void executeForTasks(TaskSearchFilterJson filter, TaskFunction taskFunction) {
        String cursor = null;
        // Page size for the walk: 120 matching tasks take three searches of 50, 50 and 20.
        int limit = 50;
        boolean isMore = true;
        while (isMore) {
            SearchResponse<TaskJson> taskSearchResponse = searchTasks(limit, cursor, filter, true);
            for (TaskJson task : taskSearchResponse.getResults()) {
                taskFunction.execute(task);
            }
            cursor = taskSearchResponse.getNext();
            // The loop ends only when the helper returns no next cursor, so a page whose results
            // are empty but which still carries a cursor keeps the loop going.
            isMore = cursor != null;
        }
    }

    /**
     * Gathers every page into one list. At least one query runs even when nothing matches.
     */
    private List<TaskJson> getAllTasks(TaskSearchFilterJson filter) {
        List<TaskJson> allResults = new ArrayList<>();
        String nextCursor = null;
        int limit = 50;
        // do-while rather than while so that the first search runs with a null cursor before
        // nextCursor is tested.
        do {
            SearchResponse<TaskJson> searchResponse = searchTasks(limit, nextCursor, filter, true);
            nextCursor = searchResponse.getNext();
            List<TaskJson> tasks = searchResponse.getResults();
            allResults.addAll(tasks);
        } while (nextCursor != null);
        return allResults;
    }

    @Override
    public List<TaskJson> getAllTasksByStatuses(TaskStatusEnum... statuses)  {
        // With no statuses given, returns an empty list without querying.
        if (statuses.length == 0) {
            return new ArrayList<>();
        }
        // The varargs become the status filter, so a task in any of the given statuses matches.
        return getAllTasks(TaskSearchFilterJson.builder().status(statuses).build());
    }

    @Override
    public TaskJson getLastTaskByTypeAndStatus(TaskTypeEnum taskType, TaskStatusEnum... statuses) {
        TaskSearchFilterJson filter = TaskSearchFilterJson.builder()
                .status(statuses)
                .taskType(taskType).build();
        // Newest first with a limit of 1 gives the most recent match, or null when there is none.
        List<TaskJson> foundTasks = searchTasks(1, null, filter, false).getResults();
        return foundTasks.isEmpty() ? null : foundTasks.get(0);
    }

    @Override
    public TaskJson getLastSuccessfulTaskOfType(TaskTypeEnum taskType) {
        TaskSearchFilterJson filter = TaskSearchFilterJson.builder()
                .status(TaskStatusEnum.SUCCESS, TaskStatusEnum.SUCCESS_WITH_ERRORS)
                .taskType(taskType).build();
        // Same as above, restricted to SUCCESS and SUCCESS_WITH_ERRORS.
        List<TaskJson> foundTasks = searchTasks(1, null, filter, false).getResults();
        return foundTasks.isEmpty() ? null : foundTasks.get(0);
    }

    /**
     * Marks as TERMINATED every IN_PROGRESS task whose ELECTED_NODE equals electedNodeId. Tasks on
     * other nodes and tasks in other statuses are untouched.
     */
    @Override
    public void terminateRunningTasks(String electedNodeId) {
        // Only IN_PROGRESS tasks elected to the given node are selected.
        Query query = Query.select().where("TASK_STATUS = ? AND ELECTED_NODE = ?",
                TaskStatusEnum.IN_PROGRESS.name(),
                electedNodeId);
        // killTask re-reads each row and re-checks its status before terminating it.
        activeObjects.stream(Task.class, query, task -> killTask(task.getID()));
    }

    /**
     * Adds delta to the stored value, for example success 10 and delta 3 give 13. A negative delta
     * subtracts, and int arithmetic wraps on overflow.
     */
    @Override
    public void incrementSuccessValue(int taskId, int delta) {
        Task task = getTaskInterface(taskId);
        int success = task.getSuccess();
        task.setSuccess(success + delta);
        task.setLastStatusChange(new Date());
        task.save();
    }

    /**
     * Same read, add and save as incrementSuccessValue, applied to the failed counter.
     */
    @Override
    public void incrementFailedValue(int taskId, int delta) {
        Task task = getTaskInterface(taskId);
        int failed = task.getFailed();
        task.setFailed(failed + delta);
        task.setLastStatusChange(new Date());
        task.save();
    }

    /**
     * Same read, add and save as incrementSuccessValue, applied to the warning counter.
     */
    @Override
    public void incrementWarningValue(int taskId, int delta) {
        Task task = getTaskInterface(taskId);
        int warning = task.getWarning();
        task.setWarning(warning + delta);
        task.setLastStatusChange(new Date());
        task.save();
    }

    /**
     * Replaces the total rather than adding to it. Skipped is not recalculated here, so
     * updateSkipped must run afterwards for it to reflect the new total.
     */
    @Override
    public void updateTotalCount(int taskId, int totalCount) {
        Task task = getTaskInterface(taskId);
        task.setTotalCount(totalCount);
        task.setLastStatusChange(new Date());
        task.save();
    }

    /**
     * Adds delta to the stored total, for example 40 plus 10 gives 50. As with updateTotalCount,
     * skipped keeps its old value until updateSkipped runs.
     */
    @Override
    public void incrementTotalCount(int taskId, int delta) {
        Task task = getTaskInterface(taskId);
        int totalCount = task.getTotalCount();
        task.setTotalCount(totalCount + delta);
        task.setLastStatusChange(new Date());
        task.save();
    }


    /**
     * Derives skipped from the counters as they are stored now, so it should be called after the
     * last counter change it is meant to reflect.
     */
    @Override
    public void updateSkipped(int taskId) {
        Task task = getTaskInterface(taskId);
        // Skipped is the remainder, e.g. total 100, success 70, failed 5, warning 3 gives 22. It
        // goes negative if the counters exceed the total.
        task.setSkipped(task.getTotalCount() - (task.getSuccess() + task.getFailed() + task.getWarning()));
        task.setLastStatusChange(new Date());
        task.save();
    }

    /**
     * Runs a caller-built query as given, with no paging or count, and converts every returned
     * row.
     */
    @Override
    public List<TaskJson> runQueryOnTaskTable(Query query) {
        Task[] tasks = activeObjects.find(Task.class, query);
        return TaskJson.toTaskJsonList(tasks);
    }

    /**
     * Stores the caller's date instead of the current time, then returns the row as JSON with that
     * change applied.
     */
    @Override
    public TaskJson updateLastStatusChange(int taskId, Date lastStatusChange) {
        Task task = getTaskInterface(taskId);
        task.setLastStatusChange(lastStatusChange);
        task.save();
        return TaskJson.toTaskJson(task);
    }

    private Optional<TaskTypeEnum> getTaskTypeEnum(String taskType) {
        // Turns the IllegalArgumentException into an empty Optional so addTask can throw
        // InvalidTaskTypeException instead.
        try {
            return Optional.of(TaskTypeEnum.toTaskTypeEnum(taskType));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * Dispatches on the already-resolved type, so the params string is parsed only by the
     * validator for that type.
     */
    private boolean isValidParams(TaskTypeEnum taskTypeEnum, String params) {
        switch (taskTypeEnum) {
            case BULK_CHANGE_CQL:
                return isValidBulkChangeCQLParams(params);
            case BULK_CHANGE_SPACE:
                return isValidBulkChangeSpaceParams(params);
            case SENSITIVE_DATA_SCAN:
                return isValidSensitiveDataScanParams(params);
            // Types without a case accept any params string, null included.
            default:
                return true;
        }
    }

    /**
     * Parses into BulkSpaceParams and accepts only a type of "force" or "enabled" together with a
     * non-null enabled value. For example {"type":"enabled"} fails because enabled is missing.
     */
    private boolean isValidBulkChangeSpaceParams(String params) {
        try {
            // Gson yields null for null or empty input, which the next check rejects.
            BulkSpaceParams bulkSpaceParams = new Gson().fromJson(params, BulkSpaceParams.class);
            if (bulkSpaceParams == null) {
                return false;
            }
            // The type must be exactly "force" or "enabled" (case-sensitive), and enabled must be
            // present.
            if (bulkSpaceParams.getType() == null ||
                    (!bulkSpaceParams.getType().equals("force") && !bulkSpaceParams.getType().equals("enabled"))) {
                return false;
            }
            if (bulkSpaceParams.getEnabled() == null) {
                return false;
            }
            return true;
        } catch (JsonSyntaxException e) {
            return false;
        }
    }

    /**
     * Accepts a parsed object with a non-empty query string and a non-null level. For example, an
     * empty query string fails even when level is present.
     */
    private boolean isValidBulkChangeCQLParams(String params) {
        try {
            BulkChangeCQLParams bulkChangeCQLParams = new Gson().fromJson(params, BulkChangeCQLParams.class);
            if (bulkChangeCQLParams == null) {
                return false;
            }
            // A whitespace-only query passes this check.
            if (bulkChangeCQLParams.getQuery() == null || bulkChangeCQLParams.getQuery().isEmpty()) {
                return false;
            }
            if (bulkChangeCQLParams.getLevel() == null) {
                return false;
            }
            return true;
        } catch (JsonSyntaxException e) {
            return false;
        }
    }

    /**
     * Only checks that the string parses to an object, so "{}" is accepted.
     */
    private boolean isValidSensitiveDataScanParams(String params) {
        try {
            SensitiveDataScanParams sensitiveDataScanParams = new Gson().fromJson(params, SensitiveDataScanParams.class);
            // Any well-formed JSON passes. Only null, empty or malformed input is rejected, and no
            // field is checked.
            return sensitiveDataScanParams != null;
        } catch (JsonSyntaxException e) {
            return false;
        }
    }

}
