package co.uk.dralavan.compliance.task.tasks;

import co.uk.dralavan.compliance.entity.extractions.ExtractionEntity;
import co.uk.dralavan.compliance.exception.task.TaskExecutionException;
import co.uk.dralavan.compliance.json.externalapi.ExternalAPIConfigReadOnly;
import co.uk.dralavan.compliance.json.scope.ScopeBaseJson;
import co.uk.dralavan.compliance.json.settings.ScanSettings;
import co.uk.dralavan.compliance.json.task.LogLevelEnum;
import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.json.task.TaskTypeEnum;
import co.uk.dralavan.compliance.json.task.params.SensitiveDataScanParams;
import co.uk.dralavan.compliance.service.AnalysisService;
import co.uk.dralavan.compliance.service.ExtractionService;
import co.uk.dralavan.compliance.service.ScopeService;
import co.uk.dralavan.compliance.service.externalapi.ExternalAPIService;
import co.uk.dralavan.compliance.service.settings.SettingsService;
import co.uk.dralavan.compliance.service.task.TaskDBService;
import co.uk.dralavan.compliance.task.TaskRunnable;
import co.uk.dralavan.compliance.utils.StringUtils;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Scans every page in scope with the enabled extractions, acting as the configured admin user, and
 * records per-batch success, warning and failure counts against the task.
 */
public class SensitiveDataScanTask extends TaskRunnable {
    private final SettingsService settingsService;

    private final UserAccessor userAccessor;

    private final PermissionManager permissionManager;

    private final ScopeService scopeService;

    private final CQLSearchService cqlSearchService;

    private final PageManager pageManager;

    private final AnalysisService analysisService;

    private final ExtractionService extractionService;

    private final ExternalAPIService externalAPIService;

    protected SensitiveDataScanTask(TaskDBService taskDBService,
                                    int taskId,
                                    String paramsJson,
                                    ConfluenceUser actingUser,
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
        super(taskDBService, taskId, paramsJson, actingUser, transactionTemplate);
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

    @Override
    public void execute() throws InterruptedException, TaskExecutionException {
        ScanSettings scanSettings = transactionTemplate.execute(settingsService::getScanSettings);

        if(scanSettings == null) {
            throw new TaskExecutionException("No Settings. Not Running Sensitive Data Scan.");
        }

        SensitiveDataScanParams params = new Gson().fromJson(getParamsJson(), SensitiveDataScanParams.class);

        //Manually started tasks always run; scheduled tasks only run when scheduling is enabled.
        if(!params.isManual() && Boolean.FALSE.equals(scanSettings.getScheduled())){
            throw new TaskExecutionException("Scheduled Scan Disabled, Not Running");
        }

        ConfluenceUser user = userAccessor.getUserByName(scanSettings.getActingUser());

        if (user == null) {
            throw new TaskExecutionException("Acting User Not Valid. Skipping");
        }

        if (!permissionManager.isConfluenceAdministrator(user)) {
            throw new TaskExecutionException("Acting User Not Confluence Admin. Not Running.");
        }

        ExternalAPIConfigReadOnly externalAPIConfig = transactionTemplate.execute(externalAPIService::getAuthConfigReadOnly);

        //Send Initial Request to External API if Enabled
        if (externalAPIConfig != null && externalAPIConfig.isEnabled()) {
            // Any failure of the options request aborts the task before anything is scanned; the
            // cause goes to the error log first.
            try {
                externalAPIService.sendExternalAPIOptionsRequest(externalAPIConfig);
            } catch (Exception e) {
                addErrorLog(e.getMessage());
                throw new TaskExecutionException("Initial request to External API failed. Not Running.");
            }
        }

        // Searches and page processing below run as the acting admin on this thread, not as the
        // user who queued the task.
        AuthenticatedUserThreadLocal.set(user);

        addTaskLog(LogLevelEnum.INFO, "Starting scheduled analysis");

        ScopeBaseJson scope = transactionTemplate.execute(scopeService::getScope);

        // A null setting means a full scan.
        boolean onlyScanNewOrEdited = scanSettings.getOnlyScanNewOrEdited() == null ? false : scanSettings.getOnlyScanNewOrEdited();

        //Run the scheduled scan!
        processSpaces(scope, onlyScanNewOrEdited, getStartOfLastScan(), scope, transactionTemplate.execute(extractionService::getEnabledExtractions), params.isManual());

        //Update Time of Completion.
        settingsService.setLastScheduledScan(new Date());

        addTaskLog(LogLevelEnum.INFO, isCancelled() ? "Cancelled scheduled analysis" : "Finished scheduled analysis");
    }

    private void processSpaces(ScopeBaseJson scope, boolean onlyScanNewOrEdited, @Nonnull Date lastScan, @Nonnull ScopeBaseJson scopeBaseJson, ExtractionEntity[] enabledExtractions, boolean isAutomated) throws TaskExecutionException {
        // Returns before counting, so the task's total is never set for a disabled scope.
        if(scope.isDisabled()){
            addTaskLog(LogLevelEnum.INFO, "Scan is disabled. skipping...");
            return;
        }

        String startOfLastScan = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(lastScan);
        addTaskLog(LogLevelEnum.INFO, "Last Scan Date was " + startOfLastScan);

        List<String> queries = getCQLQueries(scope, onlyScanNewOrEdited, startOfLastScan);

        // Pages are counted up front across all queries so progress has a denominator before the
        // first batch.
        int totalCount = getTotalCount(queries);

        updateTotalCount(totalCount);

        int numScanned = 0;

        addTaskLog(LogLevelEnum.INFO, String.format("Scan will process %d pages", totalCount));

        for(int i = 0; i < queries.size(); i++) {
            handleCQLQuery(queries.get(i), scopeBaseJson, enabledExtractions, isAutomated, i + 1, queries.size(), totalCount, numScanned);
        }
    }

    private void handleCQLQuery(String cql, ScopeBaseJson scope, ExtractionEntity[] enabledExtractions, boolean isAutomated, int queryNo, int querySize, int totalNumPagesInScan, int numScanned) throws TaskExecutionException {
        int totalCount = getTotalCount(cql);
        // Batch size 200 must match the page request limit and the startAt step below. For
        // example, 450 pages gives ceil(2.25) = 3 batches.
        int noOfBatches = (int)Math.ceil(totalCount / 200d);

        addTaskLog(LogLevelEnum.INFO, String.format("Processing Query %d/%d, batches = %d", queryNo, querySize, noOfBatches));

        boolean isMore = true;
        int startAt = 0;
        int batchNo = 1;

        // Cancellation is checked before each batch and again before each page.
        while(isMore && !isCancelled()){
            PageResponse<com.atlassian.confluence.api.model.content.Content> pageResponse = cqlSearchService.searchContent(cql, new SimplePageRequest(startAt, 200));
            List<com.atlassian.confluence.api.model.content.Content> pages = pageResponse.getResults();

            if(!pages.isEmpty()){
                addTaskLog(LogLevelEnum.INFO, String.format("Query %d: Processing batch %d of %d, %d of %d pages successfully scanned", queryNo, batchNo, noOfBatches, numScanned, totalNumPagesInScan));
            }

            int[] counts = handlePages(pages, isAutomated, scope, enabledExtractions);

            batchNo++;
            numScanned += counts[0] + counts[1];

            updateProgress(pages.size(), counts[0], counts[1], isCancelled());

            isMore = pageResponse.hasMore();
            startAt += 200;

            // A non-empty batch with no successes and no warnings means every page threw, so the
            // scan stops rather than repeating the failure batch after batch.
            if(pages.size() != 0 && counts[0] == 0 && counts[1] == 0) {
                throw new TaskExecutionException("Failed to successfully scan any pages in previous batch. Ending scan.");
            }
        }
    }

    private int[] handlePages(List<com.atlassian.confluence.api.model.content.Content> pages, boolean isAutomated, ScopeBaseJson scope, ExtractionEntity[] enabledExtractions) {
        int successCount = 0;
        int warningCount = 0;

        for(Content result : pages){
            // Pages left in the batch are not processed; updateProgress records the batch as
            // skipped instead of counting them as failed.
            if(isCancelled()){
                break;
            }

            long pageId = result.getId().asLong();
            Page page = pageManager.getPage(pageId);

            // A page the search returned but the manager cannot load counts as a warning, not a
            // failure.
            if(page == null) {
                addTaskLog(LogLevelEnum.WARNING, String.format("Page %d could not be found", pageId));
                warningCount++;
                continue;
            }

            try {
                analysisService.processPage(page, "scheduled", isAutomated, scope, true, enabledExtractions);
                successCount++;
            } catch (Exception e) {
                // Errors are caught per page so one bad page does not stop the batch. These pages
                // count as failed only through the difference in updateProgress.
                addTaskLog(LogLevelEnum.ERROR, e.getMessage(), (long) page.getId(), page.getSpace().getId(), page.getSpaceKey());
            }
        }

        // Index 0 holds successes and index 1 holds warnings.
        return new int[]{successCount, warningCount};
    }

    private void updateProgress(int batchSize, int successCount, int warning, boolean cancelled) {
        // All counters for one batch are updated in a single transaction.
        transactionTemplate.execute(() -> {
            taskDBService.incrementSuccessValue(taskId, successCount);
            taskDBService.incrementWarningValue(taskId, warning);
            if(!cancelled) {
                // Failures are whatever is left of the batch. For example, 200 pages with 190
                // successes and 4 warnings gives 6 failed.
                taskDBService.incrementFailedValue(taskId, batchSize - successCount - warning);
            } else {
                taskDBService.updateSkipped(taskId);
            }
            return null;
        });
    }

    private Date getStartOfLastScan(){
        return transactionTemplate.execute(() -> {
            TaskJson lastScanTask = taskDBService.getLastSuccessfulTaskOfType(TaskTypeEnum.SENSITIVE_DATA_SCAN);
            // With no earlier successful scan, the epoch is used, so the "modified since last
            // scan" filter matches every page.
            return lastScanTask == null ? new Date(0) : lastScanTask.getTimeStarted();
        });
    }

    private Date getStartOfCurrScan(){
        return transactionTemplate.execute(() -> taskDBService.getTask(taskId).getTimeStarted());
    }

    private int getTotalCount(List<String> cqlQueries) {
        // Sums countContent over each query. An empty list gives 0.
        return cqlQueries.stream().reduce(0, (acc, query) -> acc + cqlSearchService.countContent(query), Integer::sum);
    }

    private int getTotalCount(String query) {
        return cqlSearchService.countContent(query);
    }

    private List<String> getSpaceQueries(List<String> spaceKeys, boolean onlyScanNewOrEdited, String startOfLastScan) {
        String startOfCurrScan = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(getStartOfCurrScan());
        StringBuilder queryFormatBuilder = new StringBuilder();

        // The upper bound is this task's start time, truncated to the minute. Pages edited after
        // that fall to the next scan, whose lower bound is this start time.
        queryFormatBuilder.append(String.format("type = page AND lastmodified < '%s'", startOfCurrScan));

        if (onlyScanNewOrEdited) {
            queryFormatBuilder.append(String.format(" AND (lastmodified >= '%s'", startOfLastScan));
            // Pages whose classificationanalysis property constant is not 1 are included even when
            // they are unmodified.
            queryFormatBuilder.append(" OR content.property[classificationanalysis].constant != 1)");
        }

        // This is the only placeholder left, and it is filled per chunk of space keys below.
        queryFormatBuilder.append(" AND space IN %s");
        // A fixed order keeps the startAt offsets consistent across the paged requests.
        queryFormatBuilder.append(" ORDER BY id");
        String queryFormat = queryFormatBuilder.toString();

        List<String> queries = new ArrayList<>();

        //Split the space keys into chunks of 1024 per query
        for(int index = 0; index < spaceKeys.size(); index += 1024) {
            int end = Math.min((index + 1024), spaceKeys.size());
            List<String> subList = spaceKeys.subList(index, end);
            String query = String.format(queryFormat, StringUtils.generateCommaSepListWrappedInBrackets(subList));
            queries.add(query);
        }

        return queries;
    }

    private List<String> getCQLQueries(ScopeBaseJson scope, boolean onlyScanNewOrEdited, String startOfLastScan) {
        switch (scope.getState()) {
            case SPACE:
                // Space keys are upper-cased before being put into the query.
                List<String> spaceKeys = scope.getSpaces().stream().map(String::toUpperCase).collect(Collectors.toList());
                return getSpaceQueries(spaceKeys, onlyScanNewOrEdited, startOfLastScan);
            case ENABLED:
                String startOfCurrScan = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(getStartOfCurrScan());
                StringBuilder queryBuilder = new StringBuilder();
                queryBuilder.append(String.format("type = page AND lastmodified < '%s'", startOfCurrScan));

                if (onlyScanNewOrEdited) {
                    queryBuilder.append(String.format(" AND (lastmodified >= '%s'", startOfLastScan));
                    queryBuilder.append(" OR content.property[classificationanalysis].constant != 1)");
                }

                queryBuilder.append(" ORDER BY id");
                String query = queryBuilder.toString();
                return Collections.singletonList(query);
            // Any other scope state yields no queries, so the total is 0 and nothing is scanned.
            default:
                return new ArrayList<>();
        }
    }
}
