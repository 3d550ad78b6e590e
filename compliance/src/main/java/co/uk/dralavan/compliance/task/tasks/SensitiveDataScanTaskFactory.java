/*
 * A container-managed factory that builds SensitiveDataScanTask instances. The container injects
 * the task database, transaction, settings, user, permission, scope, search, page, analysis,
 * extraction and external API services once. createSensitiveDataScanTask hands them to each new
 * task along with the task's id, its stored params JSON and the user. The factory holds no
 * per-task state, so one instance serves every task it builds.
 */
package co.uk.dralavan.compliance.task.tasks;

import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.service.AnalysisService;
import co.uk.dralavan.compliance.service.ExtractionService;
import co.uk.dralavan.compliance.service.ScopeService;
import co.uk.dralavan.compliance.service.externalapi.ExternalAPIService;
import co.uk.dralavan.compliance.service.settings.SettingsService;
import co.uk.dralavan.compliance.service.task.TaskDBService;

import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named
public class SensitiveDataScanTaskFactory {
    private final TaskDBService taskDBService;

    @ComponentImport
    private final TransactionTemplate transactionTemplate;
    private final SettingsService settingsService;
    private final UserAccessor userAccessor;
    private final PermissionManager permissionManager;
    private final ScopeService scopeService;

    @ComponentImport
    private final CQLSearchService cqlSearchService;

    private final PageManager pageManager;
    private final AnalysisService analysisService;
    private final ExtractionService extractionService;
    private final ExternalAPIService externalAPIService;

    /**
     * All eleven services arrive through this constructor and are stored unchanged.
     */
    @Inject
    public SensitiveDataScanTaskFactory(TaskDBService taskDBService,
                                        TransactionTemplate transactionTemplate,
                                        SettingsService settingsService,
                                        UserAccessor userAccessor,
                                        PermissionManager permissionManager,
                                        ScopeService scopeService,
                                        CQLSearchService cqlSearchService,
                                        PageManager pageManager,
                                        AnalysisService analysisService,
                                        ExtractionService extractionService,
                                        ExternalAPIService externalAPIService) {
        this.taskDBService = taskDBService;
        this.transactionTemplate = transactionTemplate;
        this.settingsService = settingsService;
        this.userAccessor = userAccessor;
        this.permissionManager = permissionManager;
        this.scopeService = scopeService;
        this.cqlSearchService = cqlSearchService;
        this.pageManager = pageManager;
        this.analysisService = analysisService;
        this.extractionService = extractionService;
        this.externalAPIService = externalAPIService;
    }

    /**
     * Only the id and params JSON are read from taskJson; the task reads its settings, scope and
     * start times later, when it runs. The user given here becomes TaskRunnable's acting user,
     * which is separate from the settings user that execute switches to.
     */
    public SensitiveDataScanTask createSensitiveDataScanTask(TaskJson taskJson, ConfluenceUser user) {
        return new SensitiveDataScanTask(
                taskDBService,
                taskJson.getId(),
                taskJson.getParamsJson(),
                user,
                transactionTemplate,
                settingsService,
                userAccessor,
                permissionManager,
                scopeService,
                cqlSearchService,
                pageManager,
                analysisService,
                extractionService,
                externalAPIService
        );
    }
}
