/*
 * Maps a stored task record to a runnable task. getTask switches on the record's task type and
 * builds the matching TaskRunnable from the services injected into this bean. It passes the
 * record's id and, where the task takes one, its params JSON, together with the requesting user.
 * Sensitive data scans are delegated to SensitiveDataScanTaskFactory, which holds the larger set
 * of services those tasks need.
 */
package co.uk.dralavan.compliance.task.tasks;

import co.uk.dralavan.compliance.cache.SpaceSettingsCache;
import co.uk.dralavan.compliance.helper.SpaceHelper;
import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.service.BulkChangeSpaceService;
import co.uk.dralavan.compliance.service.ClassificationService;
import co.uk.dralavan.compliance.service.task.TaskDBService;
import co.uk.dralavan.compliance.task.TaskRunnable;

import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import jakarta.inject.Inject;
import jakarta.inject.Named;

/**
 * Registered under the bean name taskFactory.
 */
@Named("taskFactory")
public class TaskFactory {
    private final TaskDBService taskDBService;
    private final BulkChangeSpaceService bulkChangeSpaceService;
    private final SpaceHelper spaceHelper;
    private final SpaceSettingsCache spaceSettingsCache;

    /**
     * Imported from the host application, like the transaction template below.
     */
    @ComponentImport
    private final CQLSearchService cqlSearchService;

    @ComponentImport
    private final TransactionTemplate transactionTemplate;

    private final ClassificationService classificationService;
    private final SensitiveDataScanTaskFactory sensitiveDataScanTaskFactory;

    /**
     * Dependencies are injected once and shared by every task this factory builds.
     */
    @Inject
    public TaskFactory(TaskDBService taskDBService,
                       BulkChangeSpaceService bulkChangeSpaceService,
                       SpaceHelper spaceHelper,
                       SpaceSettingsCache spaceSettingsCache,
                       CQLSearchService cqlSearchService,
                       TransactionTemplate transactionTemplate,
                       ClassificationService classificationService,
                       SensitiveDataScanTaskFactory sensitiveDataScanTaskFactory) {
        this.taskDBService = taskDBService;
        this.bulkChangeSpaceService = bulkChangeSpaceService;
        this.spaceHelper = spaceHelper;
        this.spaceSettingsCache = spaceSettingsCache;
        this.cqlSearchService = cqlSearchService;
        this.transactionTemplate = transactionTemplate;
        this.classificationService = classificationService;
        this.sensitiveDataScanTaskFactory = sensitiveDataScanTaskFactory;
    }

    /**
     * Returns a new task on each call. A type with no case returns null, which callers must check,
     * and a null task type makes the enum switch throw NullPointerException.
     */
    public TaskRunnable getTask(ConfluenceUser user, TaskJson taskJson) {
        switch (taskJson.getTaskType()) {
            case BULK_CHANGE_SPACE:
                // BulkChangeSpaceTask takes the transaction template before the user, unlike
                // BulkChangeCQLTask, so argument order must follow each constructor.
                return new BulkChangeSpaceTask(
                        taskDBService,
                        taskJson.getId(),
                        taskJson.getParamsJson(),
                        bulkChangeSpaceService,
                        transactionTemplate,
                        user,
                        spaceHelper,
                        spaceSettingsCache);
            case BULK_CHANGE_CQL:
                return new BulkChangeCQLTask(
                        taskDBService,
                        taskJson.getId(),
                        taskJson.getParamsJson(),
                        user,
                        transactionTemplate,
                        classificationService,
                        cqlSearchService);
            // The scan task needs eleven services, so its construction lives in its own factory
            // and only the record and user are passed on.
            case SENSITIVE_DATA_SCAN:
                return sensitiveDataScanTaskFactory.createSensitiveDataScanTask(taskJson, user);
            // The two test tasks take no params JSON, only the id, user and transaction template.
            case EXCLUSIVE_TEST:
                return new ExclusiveTestTask(taskDBService, taskJson.getId(), user, transactionTemplate);
            case PARALLEL_TEST:
                return new ParallelTestTask(taskDBService, taskJson.getId(), user, transactionTemplate);
            default:
                return null;
        }
    }
}
