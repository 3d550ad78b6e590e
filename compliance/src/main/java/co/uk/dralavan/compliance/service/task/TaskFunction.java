package co.uk.dralavan.compliance.service.task;

import co.uk.dralavan.compliance.json.task.TaskJson;

/**
 *  Perform operation on a task
 */
public interface TaskFunction {
    /**
     * Called once per task by executeForTasks, on the caller's thread, between page fetches.
     */
    void execute(TaskJson task);
}
