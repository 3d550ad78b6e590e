/*
 * Names the kinds of task, parsed from stored strings by exact constant name; an unknown name
 * throws IllegalArgumentException.
 */
package co.uk.dralavan.compliance.json.task;

public enum TaskTypeEnum 
{
    GEN_STATISTICS_CSV,
    SENSITIVE_DATA_SCAN,
    BULK_CHANGE_CQL,
    BULK_CHANGE_SPACE,
    EXCLUSIVE_TEST,
    PARALLEL_TEST;

    public static TaskTypeEnum toTaskTypeEnum(String taskType)
    {
        return Enum.valueOf(TaskTypeEnum.class, taskType);
    }

}
