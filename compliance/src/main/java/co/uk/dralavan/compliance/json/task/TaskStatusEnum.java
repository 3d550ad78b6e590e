/*
 * Lists the lifecycle states of a task and maps stored status strings to them by exact,
 * case-sensitive name.
 */
package co.uk.dralavan.compliance.json.task;

import java.util.Arrays;
import java.util.HashSet;

public enum TaskStatusEnum 
{
    PENDING, 
    DELEGATED,
    READY_TO_EXECUTE, 
    IN_PROGRESS,
    CANCELLED,
    SUCCESS,
    SUCCESS_WITH_ERRORS,
    FAILED,
    TERMINATED;

    public static TaskStatusEnum toTaskStatusEnum(String status)
    {
        return Enum.valueOf(TaskStatusEnum.class, status);
    }

    /**
     * True for the five end states; PENDING, DELEGATED, READY_TO_EXECUTE, IN_PROGRESS and null all
     * give false.
     */
    public static boolean isFinishedStatus(TaskStatusEnum status)
    {
        return new HashSet<>(Arrays.asList(TaskStatusEnum.CANCELLED, 
            TaskStatusEnum.SUCCESS, TaskStatusEnum.SUCCESS_WITH_ERRORS,
            TaskStatusEnum.FAILED, TaskStatusEnum.TERMINATED))
            .contains(status);
    }
}
