/*
 * Scheduler job that runs NotificationService.sendNotifications inside a SAL transaction and turns
 * its outcome into a JobRunnerResponse: true gives success, false gives a failed response, and an
 * exception thrown by the call is caught and reported as a failure carrying that exception.
 */
package co.uk.dralavan.compliance.scheduler;

import co.uk.dralavan.compliance.service.NotificationService;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named("scheduledNotificationJobRunner")
public class ScheduledNotificationJobRunner implements JobRunner {

    @ComponentImport
    private final TransactionTemplate transactionTemplate;
    private final NotificationService notificationService;

    @Inject
    public ScheduledNotificationJobRunner(TransactionTemplate transactionTemplate, NotificationService notificationService) {
        this.transactionTemplate = transactionTemplate;
        this.notificationService = notificationService;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(@Nonnull JobRunnerRequest jobRunnerRequest) {
        try {
            // The callback's response becomes the return value of execute; an exception raised
            // inside it propagates out of execute and is handled by the catch below.
            return transactionTemplate.execute(() -> {
                if (notificationService.sendNotifications()) {
                    return JobRunnerResponse.success("Completed");
                } else {
                    return JobRunnerResponse.failed("Failed");
                }
            });
        } catch (Exception e) {
            return JobRunnerResponse.failed(e);
        }
    }
}
