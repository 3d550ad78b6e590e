/*
 * Runs a sensitive-data scan as a background task. execute checks the stored scan settings, the
 * acting user and, when it is enabled, an external API. It then sets the acting user on the thread
 * and reads the scan scope. processSpaces turns that scope into one CQL query for the whole site
 * or one query per space, and handleCQLQuery pages through each query's results 200 at a time,
 * starting from the last batch. handlePages analyses each page on a pool thread in its own
 * transaction with a bounded wait, and updateProgress writes each batch's counts to the task
 * record. The query window runs from the start of the last successful scan of this type up to this
 * task's own start.
 */
package co.uk.dralavan.compliance.task.tasks;

import co.uk.dralavan.compliance.entity.extractions.ExtractionEntity;
import co.uk.dralavan.compliance.exception.task.TaskExecutionException;
import co.uk.dralavan.compliance.json.externalapi.ExternalAPIConfigReadOnly;
import co.uk.dralavan.compliance.json.scope.ScopeBaseJson;
import co.uk.dralavan.compliance.json.scope.ScopeEnum;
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

import com.atlassian.confluence.api.model.Expansion;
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

import jakarta.annotation.Nonnull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collaborators are supplied by SensitiveDataScanTaskFactory; taskDBService, taskId and
 * transactionTemplate are inherited from TaskRunnable.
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

    /**
     * Longest time handlePages waits for one page's analysis before it logs a warning and moves on
     * to the next page.
     */
    private static final long PAGE_PROCESSING_TIMEOUT_SECONDS = 30;
    private static final Logger logger = LoggerFactory.getLogger(SensitiveDataScanTask.class);

    /**
     * Protected; the shown caller is the factory in this package, and the first five arguments go
     * straight to TaskRunnable.
     */
    protected SensitiveDataScanTask(TaskDBService taskDBService, int id, String paramsJson, ConfluenceUser actingUser,
                                    TransactionTemplate transactionTemplate, SettingsService settingsService,
                                    UserAccessor userAccessor, PermissionManager permissionManager,
                                    ScopeService scopeService, CQLSearchService cqlSearchService,
                                    PageManager pageManager, AnalysisService analysisService,
                                    ExtractionService extractionService, ExternalAPIService externalAPIService) {
        super(taskDBService, id, paramsJson, actingUser, transactionTemplate);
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
        // Settings are read inside a transaction; with no settings the task fails before any other
        // check.
        ScanSettings scanSettings = transactionTemplate.execute(settingsService::getScanSettings);
        if (scanSettings == null) {
            throw new TaskExecutionException("No Settings. Not Running Sensitive Data Scan.");
        }

        // Params come from the task's stored JSON. The manual flag decides whether the scheduled
        // switch applies, and it is also passed down to processPage.
        SensitiveDataScanParams paramsObj = new Gson().fromJson(getParamsJson(), SensitiveDataScanParams.class);

        // Only an explicit FALSE blocks a non-manual run; a null scheduled setting lets the run go
        // ahead, and manual runs ignore the setting entirely.
        if (!paramsObj.isManual() && Boolean.FALSE.equals(scanSettings.getScheduled())) {
            throw new TaskExecutionException("Scheduled Scan Disabled, Not Running");
        }

        // The scan runs as the user named in the settings, not the user who queued the task; that
        // user must exist and be a Confluence administrator.
        ConfluenceUser user = userAccessor.getUserByName(scanSettings.getActingUser());

        if (user == null) {
            throw new TaskExecutionException("Acting User Not Valid. Skipping");
        }

        if (!permissionManager.isConfluenceAdministrator(user)) {
            throw new TaskExecutionException("Acting User Not Confluence Admin. Not Running.");
        }

        // ---------------------------- Call External API
        ExternalAPIConfigReadOnly authConfig = transactionTemplate.execute(externalAPIService::getAuthConfigReadOnly);
        // When the external API is configured and enabled, one options request must succeed before
        // scanning; any exception is written to the error log and stops the task.
        if (authConfig != null && authConfig.isEnabled()) {
            try {
                externalAPIService.sendExternalAPIOptionsRequest(authConfig);
            } catch (Exception e) {
                addErrorLog(e.getMessage());
                throw new TaskExecutionException("Initial request to External API failed. Not Running.");
            }
        }

        // Set on this thread so that handlePages can copy it onto each pool thread that analyses a
        // page.
        AuthenticatedUserThreadLocal.set(user);

        addTaskLog(LogLevelEnum.INFO, "Starting scheduled analysis");

        ScopeBaseJson scope = transactionTemplate.execute(scopeService::getScope);

        // Null flags in the settings are treated as false.
        processSpaces(
                scope,
                  scanSettings.getOnlyScanNewOrEdited() == null ? false : scanSettings.getOnlyScanNewOrEdited(),
                scanSettings.getOnlyScanUnscanned() == null ? false : scanSettings.getOnlyScanUnscanned(),
                getStartOfLastScan(),
                transactionTemplate.execute(extractionService::getEnabledExtractions),
                paramsObj.isManual());

        // Records the current time as the last scheduled scan whether the run finished or was
        // cancelled.
        settingsService.setLastScheduledScan(new Date());
        addTaskLog(LogLevelEnum.INFO, this.isCancelled() ? "Cancelled scheduled analysis" : "Finished scheduled analysis");
    }

    /**
     * The scope state chooses the work. DISABLED logs and returns, ENABLED runs one site-wide
     * query, SPACES runs one query per space key, and any other state does nothing beyond the log
     * lines.
     */
    private void processSpaces(ScopeBaseJson scope, boolean onlyScanNewOrEdited, boolean onlyScanUnscanned,
                               @Nonnull Date lastScan, ExtractionEntity[] enabledExtractions, boolean isAutomated) throws TaskExecutionException {
        if (scope.getState() == ScopeEnum.DISABLED) {
            addTaskLog(LogLevelEnum.INFO, "Scan is disabled. skipping...");
            return;
        }

        // Minute precision in the JVM default time zone, the same pattern the CQL date clauses
        // use, so the logged date matches the queried one.
        String startOfLastScan = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(lastScan);
        addTaskLog(LogLevelEnum.INFO, "Last Scan Date was " + startOfLastScan);

        if (onlyScanNewOrEdited) {
            addTaskLog(LogLevelEnum.INFO, "Scan new or edited pages is enabled. " +
                    "Only pages created or edited since " + startOfLastScan + " will be scanned.");
        }

        if (onlyScanUnscanned) {
            addTaskLog(LogLevelEnum.INFO, "Scan only unscanned pages is enabled. " +
                    "Only pages that have never been scanned before will be scanned.");
        }

        if (scope.getState() == ScopeEnum.ENABLED) {

            // For ENABLED, getCQLQueries returns a single query, so get(0) is the whole-site
            // query; its count becomes the denominator in the batch log lines.
            String query = getCQLQueries(scope, onlyScanNewOrEdited, onlyScanUnscanned).get(0);
            int totalCount = cqlSearchService.countContent(query);

            addTaskLog(LogLevelEnum.INFO, String.format("Scan will process %s pages", totalCount));
            // spaceKey is null here; only the SPACES log line reads it.
            handleCQLQuery(query, enabledExtractions, scope.getState(), isAutomated, null, 1, totalCount);
            return;
        }

        if (scope.getState() == ScopeEnum.SPACES) {

            addTaskLog(LogLevelEnum.INFO, String.format("Scan will process %s spaces", scope.getSpaces().size()));

            for (int i = 0; i < scope.getSpaces().size(); i++) {
                // Each space gets its own query built from a one-key scope, so getSpaceQueries
                // yields exactly one query.
                String query = getCQLQueries(new ScopeBaseJson(ScopeEnum.SPACES, Collections.singletonList(scope.getSpaces().get(i))),
                        onlyScanNewOrEdited, onlyScanUnscanned).get(0);
                // i is zero-based, so the log reads as spaces already finished: the first of three
                // spaces shows 0/3.
                handleCQLQuery(query, enabledExtractions, scope.getState(), isAutomated, scope.getSpaces().get(i), i, scope.getSpaces().size());
            }
        }
    }

    /**
     * Pages through one query's results in batches of 200, from the highest offset down to 0. For
     * each batch it logs progress, analyses the pages and writes their counts before moving to the
     * next lower offset.
     */
    private void handleCQLQuery(String cql, ExtractionEntity[] enabledExtractions, ScopeEnum scopeState, boolean isAutomated, String spaceKey, int queryNo, int totalCount) throws TaskExecutionException {
        // Space is expanded on each result because the error log in handlePages reads the page's
        // space id and key.
        final Expansion spaceExpansion = new Expansion("space");

        // Counted again here rather than taken from totalCount, because for SPACES totalCount is
        // the number of spaces.
        int pageCount = cqlSearchService.countContent(cql);
        // Offset of the last batch. 450 pages gives 400, so batches run at 400, 200 and 0; exactly
        // 400 pages also gives 400, whose batch is empty and only adds an empty progress update.
        // With results ordered by id, working from the end means that if scanned pages stop
        // matching the query, the offsets still to be read do not shift.
        int startAt = (pageCount / 200) * 200;
        int batchNo = 1;

        // A task cancelled before the first search reads no batches at all.
        boolean isCancelled = isCancelled();
        while (!isCancelled) {
            PageResponse<Content> results = cqlSearchService.searchContent(cql, new SimplePageRequest(startAt, 200), spaceExpansion);
            List<Content> pages = results.getResults();

            if (!pages.isEmpty() && scopeState == ScopeEnum.SPACES && batchNo == 1) { // executes only on first page when scanning a space
                addTaskLog(LogLevelEnum.INFO, String.format("Scanning space %s, " +
                        "%s pages, %s/%s spaces scanned", spaceKey, pageCount, queryNo, totalCount));
            }
            // pageCount - startAt is the number of pages up to the end of this batch: for 450
            // pages the lines show 50, 250 and 450.
            if (!pages.isEmpty() && scopeState == ScopeEnum.ENABLED) {
                addTaskLog(LogLevelEnum.INFO, String.format("Scanning batch %s, %s/%s pages scanned", batchNo, pageCount - startAt, totalCount));
            }

            // batchInfo holds the success count first and the warning count second.
            int[] batchInfo = handlePages(pages, isAutomated, enabledExtractions);
            if (!pages.isEmpty()) {
                batchNo++;
            }

            // Cancellation is read again here, so a batch cut short is recorded as skipped rather
            // than failed.
            updateProgress(pages.size(), batchInfo[0], batchInfo[1], isCancelled());

            // The batch at offset 0 is the last one; breaking here also means the all-failed check
            // below never runs for it.
            if (startAt <= 0) {
                break;
            }
            startAt = Math.max(startAt - 200, 0);
            isCancelled = isCancelled();

            // end the scan when a non-empty batch produced neither a success nor a warning
            if (!pages.isEmpty() && !isCancelled && batchInfo[0] == 0 && batchInfo[1] == 0) {
                // An empty batch, such as the empty top batch when pageCount is a multiple of 200,
                // never triggers this.
                throw new TaskExecutionException("Failed to successfully scan any pages in previous batch. Ending scan.");
            }
        }
    }

    /**
     * Writes the batch's page ids as one comma-separated line at WARN to the class logger,
     * separate from the task log.
     */
    private static void logPagesToScan(List<Content> pages) {
        String pageIdString = pages.stream()
                .map(page -> page.getId().asLong())
                .map(String::valueOf)
                .collect(Collectors.joining(","));

        logger.warn(String.format("Scanning pages %s", pageIdString));
    }

    /**
     * Analyses pages one at a time. Each page runs asynchronously on the default async pool but is
     * awaited before the next one starts. Returns {successes, warnings}; pages that throw count as
     * neither.
     */
    private int[] handlePages(List<Content> pages, boolean isAutomated, ExtractionEntity[] enabledExtractions) {
        logPagesToScan(pages);
        int successCount = 0;
        int warningCount = 0;

        CompletableFuture<Boolean> processingFuture = new CompletableFuture<>();

        for (Content result : pages) {
            // Checked before each page, so a cancellation stops the batch part-way and the
            // remaining pages are left out of both counts.
            if (isCancelled()) {
                break;
            }
            try {
                // Read on the task thread, where execute set it, because the pool thread does not
                // share this thread-local.
                ConfluenceUser actingUser = AuthenticatedUserThreadLocal.get();
                // Each page runs in its own transaction, so one page's failure does not roll back
                // others.
                // The user is cleared again afterwards, so later work on the pool thread does not
                // run as this user.
                processingFuture = CompletableFuture.supplyAsync(() ->
                        transactionTemplate.execute(() -> {
                    AuthenticatedUserThreadLocal.set(actingUser);
                    try {
                        // The page is reloaded by id inside the new transaction; a missing page
                        // returns false and is counted as a warning.
                        Page page = pageManager.getPage(result.getId().asLong());
                        if (page == null) {
                            return false;
                        }
                        // Passes "scheduled", true and the enabled extractions for every page,
                        // manual runs included.
                        analysisService.processPage(page, "scheduled", isAutomated, true, enabledExtractions);
                        return true;
                    } finally {
                        AuthenticatedUserThreadLocal.reset();
                    }
                }));

                // A failure inside the async work arrives as an ExecutionException and lands in
                // the generic catch below.
                boolean scanned = processingFuture.get(PAGE_PROCESSING_TIMEOUT_SECONDS, TimeUnit.SECONDS);

                if (scanned) {
                    successCount++;
                } else {
                    addTaskLog(LogLevelEnum.WARNING, String.format("Page %d could not be found", result.getId().asLong()));
                    warningCount++;
                }
            } catch (TimeoutException e) {
                // A timeout from get does not cancel the async work, which can still be running
                // when the next page starts.
                addTaskLog(LogLevelEnum.WARNING, String.format("Page %d processing timed out after %d seconds - skipping",
                        result.getId().asLong(), PAGE_PROCESSING_TIMEOUT_SECONDS));
                warningCount++;
            } catch (InterruptedException e) {
                // An interrupted task stops scanning; the flag stays set, so the scan ends as
                // cancelled.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Logged at ERROR with the page id and its space id and key, which rely on the
                // space expansion requested in handleCQLQuery; for an ExecutionException the
                // message is built from the underlying exception.
                addTaskLog(LogLevelEnum.ERROR, e.getMessage(), result.getId().asLong(),
                        result.getSpace().getId(), result.getSpace().getKey());
                // Note: failed pages are defined by lack of success OR warning.
            }
        }
        processingFuture.complete(true);
        // Index 0 is successes and index 1 is warnings, as handleCQLQuery and updateProgress read
        // them.
        return new int[]{successCount, warningCount};
    }

    /**
     * Writes one batch's counters in a single transaction. Failed is whatever is left of the
     * batch: 200 pages with 190 successes and 5 warnings adds 5 failed. When cancelled, failed is
     * not incremented and updateSkipped is called instead, while the full batch size is still
     * added to the total.
     */
    private void updateProgress(int batchSize, int successCount, int warning, boolean cancelled) {
        transactionTemplate.execute(() -> {
            taskDBService.incrementTotalCount(taskId, batchSize);
            taskDBService.incrementSuccessValue(taskId, successCount);
            taskDBService.incrementWarningValue(taskId, warning);
            if (!cancelled) {
                taskDBService.incrementFailedValue(taskId, batchSize - successCount - warning);
            } else {
                taskDBService.updateSkipped(taskId);
            }
            return null;
        });
    }

    /**
     * Start time of the most recent successful scan task. With none, it is the epoch, so the
     * new-or-edited filter then admits every page modified since 1970.
     */
    private Date getStartOfLastScan() {
        return transactionTemplate.execute(() -> {
            TaskJson lastScanTask = taskDBService.getLastSuccessfulTaskOfType(TaskTypeEnum.SENSITIVE_DATA_SCAN);
            return lastScanTask == null ? new Date(0) : lastScanTask.getTimeStarted();
        });
    }

    /**
     * Start time of this task's own record; it is the upper bound of the query window, so pages
     * edited while the scan runs are left out of this run.
     */
    private Date getStartOfCurrScan() {
        return transactionTemplate.execute(() -> taskDBService.getTask(taskId).getTimeStarted());
    }

    /**
     * Same pattern as the log line in processSpaces, so logged and queried dates match.
     */
    private String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    /**
     * Builds a CQL format string for pages in the scan window, then fills its single %s with each
     * chunk of space keys. It is called here only with one key, so it returns one query.
     */
    private List<String> getSpaceQueries(List<String> spaceKeys, boolean onlyScanNewOrEdited, boolean onlyScanUnscanned) {
        String startOfLastScan = formatDate(getStartOfLastScan());
        String startOfCurrScan = formatDate(getStartOfCurrScan());

        StringBuilder queryFormatBuilder = new StringBuilder();
        // The upper bound always applies, so no query includes pages last modified from the minute
        // this task started onwards.
        queryFormatBuilder.append(String.format("type = page AND lastmodified < '%s'", startOfCurrScan));

        if (onlyScanNewOrEdited || onlyScanUnscanned) {
            // Either filter excludes pages whose classificationanalysis property constant is 1;
            // onlyScanUnscanned also excludes 0.
            queryFormatBuilder.append(" AND content.property[classificationanalysis].constant != 1");

            if (onlyScanUnscanned) {
                queryFormatBuilder.append(" AND content.property[classificationanalysis].constant != 0");
            }

            if (onlyScanNewOrEdited) {
                // exclude pages that haven't changed since last scan
                queryFormatBuilder.append(String.format(" AND lastmodified >= '%s'", startOfLastScan));
            }
        }

        // Kept as a format specifier for String.format below; the dates are already substituted,
        // so this is the only specifier left.
        queryFormatBuilder.append(" AND space IN %s");
        // Ordering by id gives handleCQLQuery a fixed order to page through by offset.
        queryFormatBuilder.append(" ORDER BY id");
        String queryFormat = queryFormatBuilder.toString();
        List<String> queries = new ArrayList<>();

        // split into lists of max = 1024 elements
        int start = 0;
        int end;
        while (start < spaceKeys.size()) {
            end = Math.min(start + 1024, spaceKeys.size());
            List<String> subList = spaceKeys.subList(start, end);
            // The helper's bracketed, comma-separated list of keys fills the space IN clause.
            String query = String.format(queryFormat, StringUtils.generateCommaSepListWrappedInBrackets(subList));
            queries.add(query);
            start += end;
        }

        return queries;
    }

    /**
     * Returns the CQL for a scope. SPACES upper-cases the keys and delegates to getSpaceQueries,
     * and ENABLED builds one query with the same window and property filters but no space clause.
     * Other states get an empty list, which processSpaces never asks for.
     */
    private List<String> getCQLQueries(ScopeBaseJson scope, boolean onlyScanNewOrEdited, boolean onlyScanUnscanned) {
        switch (scope.getState()) {
            case SPACES: {
                List<String> spaceKeys = scope.getSpaces().stream().map(String::toUpperCase).collect(Collectors.toList());
                return getSpaceQueries(spaceKeys, onlyScanNewOrEdited, onlyScanUnscanned);
            }
            case ENABLED: {
                String startOfLastScan = formatDate(getStartOfLastScan());
                String startOfCurrScan = formatDate(getStartOfCurrScan());
                StringBuilder queryBuilder = new StringBuilder();

                queryBuilder.append(String.format("type = page AND lastmodified < '%s'", startOfCurrScan));

                if (onlyScanUnscanned || onlyScanNewOrEdited) {
                    queryBuilder.append(" AND content.property[classificationanalysis].constant != 1");
                    if (onlyScanUnscanned) {
                        queryBuilder.append(" AND content.property[classificationanalysis].constant != 0");
                    }
                    if (onlyScanNewOrEdited) {
                        // exclude pages that haven't changed since last scan
                        queryBuilder.append(String.format(" AND lastmodified >= '%s'", startOfLastScan));
                    }
                }

                queryBuilder.append(" ORDER BY id");
                String query = queryBuilder.toString();
                return Collections.singletonList(query);
            }
            default:
                return new ArrayList<>();
        }
    }
}
