/*
 * Creates, reads and partially updates persisted Task rows through ActiveObjects and returns them
 * as TaskJson. The node-assignment and status helpers build a TaskJson that carries only an id and
 * the changed fields, then pass it to TaskDBService.updateTask. applyTaskUpdate merges such a
 * partial payload into the stored row, where a null or non-positive field keeps the stored value.
 * New tasks start as PENDING, and whether they run exclusively is fixed at creation from their
 * type.
 */
package co.uk.dralavan.compliance.utils.task;

import co.uk.dralavan.compliance.entity.task.Task;
import co.uk.dralavan.compliance.exception.task.NoSuchTaskException;
import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.json.task.TaskStatusEnum;
import co.uk.dralavan.compliance.json.task.TaskTypeEnum;
import co.uk.dralavan.compliance.service.task.TaskDBService;

import com.atlassian.activeobjects.external.ActiveObjects;

import jakarta.annotation.Nonnull;

import java.util.Date;

import net.java.ao.DBParam;

@SuppressWarnings("unused")
public class TaskDBServiceUtils
{
	public static final String NO_CLUSTER_IDENTIFIER = "NO_CLUSTER";

	private TaskDBServiceUtils()
	{
	}

	public static TaskJson createDefaultTask(ActiveObjects activeObjects, TaskTypeEnum taskTypeEnum, String paramsJson, String creator, String clusterIdentifier)
	{
		// One Date is used for both TIME_CREATED and LAST_STATUS_CHANGE, so a new task's two
		// timestamps start out equal.
		final Date currentDate = new Date();
		Task task = activeObjects.create(Task.class,
			new DBParam("TIME_CREATED", currentDate),
			new DBParam("PARAMS_JSON", paramsJson),
			new DBParam("TASK_TYPE", taskTypeEnum.name()),
			new DBParam("TASK_STATUS", TaskStatusEnum.PENDING.name()),
			new DBParam("CREATOR", creator),
			new DBParam("MANAGER_NODE", clusterIdentifier),
			new DBParam("EXCLUSIVE_EXECUTION", isExclusiveExecution(taskTypeEnum)),
			new DBParam("LAST_STATUS_CHANGE", currentDate)
		);
		return TaskJson.toTaskJson(task);
	}

	public static TaskJson delegateTaskToNode(
		final TaskDBService taskDBService,
		final int taskId, final String electedNode
	)
	throws NoSuchTaskException
	{
		// The elected node and the DELEGATED status are set together, which is what
		// TaskVerificationUtils requires of an update that carries either one.
		TaskJson payload = TaskJson.builder().id(taskId).electedNode(electedNode).status(TaskStatusEnum.DELEGATED).build();
		return taskDBService.updateTask(payload);
	}
	public static TaskJson updateTaskStatus(final TaskDBService taskDBService, final int taskId, final TaskStatusEnum status)
		throws NoSuchTaskException
	{
		TaskJson payload = TaskJson.builder().id(taskId).status(status).build();
		return taskDBService.updateTask(payload);
	}

	public static TaskJson applyTaskUpdate(ActiveObjects activeObjects, @Nonnull TaskJson update)
		throws NoSuchTaskException
	{
		final Task task = getTaskInterface(activeObjects, update.getId());

		// An unknown id surfaces as NoSuchTaskException instead of a null dereference in the merge
		// below.
		if (task == null)
		{
			throw new NoSuchTaskException(update.getId());
		}

		task.setTimeStarted(update.getTimeStarted() == null ? task.getTimeStarted() : update.getTimeStarted());
		task.setTimeEnded(update.getTimeEnded() == null ? task.getTimeEnded() : update.getTimeEnded());
		task.setTaskStatus(update.getStatus() == null ? task.getTaskStatus() : update.getStatus().name());
		// Counts treat zero as "not given": an update with failed = 0 keeps the stored failed
		// count, so through this method a counter can be raised or replaced but never set back to
		// zero.
		task.setSuccess(update.getSuccess() <= 0 ? task.getSuccess() : update.getSuccess());
		task.setFailed(update.getFailed() <= 0 ? task.getFailed() : update.getFailed());
		task.setSkipped(update.getSkipped() <= 0 ? task.getSkipped() : update.getSkipped());
		task.setWarning(update.getWarning() <= 0 ? task.getWarning() : update.getWarning());
		task.setTotalCount(update.getTotalCount() <= 0 ? task.getTotalCount() : update.getTotalCount());
		task.setElectedNode(update.getElectedNode() == null ? task.getElectedNode() : update.getElectedNode());
		task.setManagerNode(update.getManagerNode() == null ? task.getManagerNode() : update.getManagerNode());

		// Time fields alone do not refresh lastStatusChange; for example, a payload with only
		// timeEnded set keeps the old stamp.
		if (shouldUpdateStatusLastChange(update))
			task.setLastStatusChange(new Date());

		// The setters only change the entity in memory, and save persists them before the row is
		// converted for the caller.
		task.save();

		return TaskJson.toTaskJson(task);
	}

	public static void assignNodeAsManager(TaskDBService taskDBService,int taskId, String managerNode)
		throws NoSuchTaskException
	{
		taskDBService.updateTask(TaskJson.builder().id(taskId).managerNode(managerNode).build());
	}

	private static Task getTaskInterface(ActiveObjects activeObjects, int taskId)
	{
		return activeObjects.get(Task.class, taskId);
	}

	private static boolean shouldUpdateStatusLastChange(@Nonnull TaskJson payload)
	{
		return payload.getStatus() != null || payload.getSuccess() > 0 || payload.getFailed() > 0
			|| payload.getWarning() > 0 || payload.getSkipped() > 0 || payload.getTotalCount() > 0
			|| payload.getManagerNode() != null || payload.getElectedNode() != null;
	}

	/**
	 * Every task type is exclusive except GEN_STATISTICS_CSV and PARALLEL_TEST.
	 */
	private static boolean isExclusiveExecution(final TaskTypeEnum taskTypeEnum)
	{
		return !taskTypeEnum.equals(TaskTypeEnum.GEN_STATISTICS_CSV) &&
			!(taskTypeEnum.equals(TaskTypeEnum.PARALLEL_TEST));
	}
}
