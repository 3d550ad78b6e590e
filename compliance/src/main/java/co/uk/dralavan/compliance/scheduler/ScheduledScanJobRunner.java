/*
 * Scheduler job that queues a sensitive data scan task with TaskManager on behalf of the acting
 * user named in the scan settings. runJob reads the settings inside a transaction, resolves the
 * acting username to a Confluence user key, and only then builds a SENSITIVE_DATA_SCAN task whose
 * parameters are serialized to JSON with Gson. Missing settings, an unknown acting user, or
 * TaskManager rejecting the task with InvalidParamsException or InvalidTaskTypeException each give
 * a failed response with a reason; otherwise the response reports success.
 */
package co.uk.dralavan.compliance.scheduler;

import co.uk.dralavan.compliance.exception.task.InvalidParamsException;
import co.uk.dralavan.compliance.exception.task.InvalidTaskTypeException;
import co.uk.dralavan.compliance.json.settings.ScanSettings;
import co.uk.dralavan.compliance.json.task.TaskCreationJson;
import co.uk.dralavan.compliance.json.task.TaskTypeEnum;
import co.uk.dralavan.compliance.json.task.params.SensitiveDataScanParams;
import co.uk.dralavan.compliance.service.settings.SettingsService;
import co.uk.dralavan.compliance.task.TaskManager;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.google.gson.Gson;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Optional;

@Named("scheduledScanJobRunner")
public class ScheduledScanJobRunner implements JobRunner {

    @ComponentImport
    private final TransactionTemplate transactionTemplate;

    @ComponentImport
    private final UserAccessor userAccessor;

    private final SettingsService settingsService;
    private final TaskManager taskManager;

    @Inject
    public ScheduledScanJobRunner(TransactionTemplate transactionTemplate,
                                  UserAccessor userAccessor, SettingsService settingsService, TaskManager taskManager) {
        this.transactionTemplate = transactionTemplate;
        this.userAccessor = userAccessor;
        this.settingsService = settingsService;
        this.taskManager = taskManager;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(@Nonnull JobRunnerRequest request) {
        // No catch surrounds this call, so runtime exceptions from the settings or user lookups
        // propagate to the scheduler instead of becoming a failed response.
        return transactionTemplate.execute(() -> {
            ScanSettings scanSettings = settingsService.getScanSettings();
            if (scanSettings == null) {
                return JobRunnerResponse.failed("Scan Settings could not be found");
            }

            // An empty Optional means the acting username from settings matched no Confluence
            // user, and no task is queued.
            Optional<String> optionalUserId = getActingUserId(scanSettings);
            if (!optionalUserId.isPresent()) {
                return JobRunnerResponse.failed("The acting user is null");
            }

            return addSensitiveDataScanTask(optionalUserId.get());
        });
    }

    private JobRunnerResponse addSensitiveDataScanTask(String userId) {
        try {
            SensitiveDataScanParams params = new SensitiveDataScanParams(false);
            // Parameters travel as a JSON string inside TaskCreationJson, and the task type is
            // given by the enum constant's name, "SENSITIVE_DATA_SCAN".
            TaskCreationJson taskCreationJson = new TaskCreationJson(TaskTypeEnum.SENSITIVE_DATA_SCAN.name(), new Gson().toJson(params));
            taskManager.addTask(taskCreationJson, userId);
            return JobRunnerResponse.success("Task added to task manager successfully");
        } catch (InvalidParamsException | InvalidTaskTypeException e) {
            return JobRunnerResponse.failed(e);
        }
    }

    private Optional<String> getActingUserId(ScanSettings scanSettings) {
        String actingUser = scanSettings.getActingUser();
        ConfluenceUser user = userAccessor.getUserByName(actingUser);
        // The found user is reduced to its key string; that key, not the username from settings,
        // is what addTask receives as the user id.
        return Optional.ofNullable(user).map(u -> u.getKey().getStringValue());
    }
}
