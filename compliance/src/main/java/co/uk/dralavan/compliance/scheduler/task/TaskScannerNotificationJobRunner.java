/*
 * Scheduler job that calls TaskManager.notifyTaskScanner, reporting success once it returns and
 * turning any exception it throws into a failed response carrying that exception.
 */
package co.uk.dralavan.compliance.scheduler.task;

import co.uk.dralavan.compliance.task.TaskManager;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named
public class TaskScannerNotificationJobRunner implements JobRunner {

    private final TaskManager taskManager;

    @Inject
    public TaskScannerNotificationJobRunner(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(@Nonnull JobRunnerRequest jobRunnerRequest) {
        try{
            // No transaction is opened around this call.
            taskManager.notifyTaskScanner();
            return JobRunnerResponse.success("Task Scanner has been notified");
        } catch (Exception e){
            return JobRunnerResponse.failed(e);
        }
    }
}
