/*
 * Resets an analysis property to 0 on pages modified since the last scheduled compliance scan, as
 * a one-time Confluence plugin upgrade task. doUpgrade reads the newest settings row and lets
 * shouldRunTask reject it when it has no acting user or scan date. It then runs as that user and
 * searches pages with CQL. Matches are read in batches of RESULTS_LIMIT, from the last batch back
 * to offset 0, and each page id goes to processPage on a ten-thread pool. Every future of a batch
 * is awaited before the next search.
 */
package co.uk.dralavan.compliance.entity.PluginUpgradeTask;

import co.uk.dralavan.compliance.entity.SettingEntity;
import co.uk.dralavan.compliance.service.AnalysisService;
import co.uk.dralavan.compliance.utils.PluginUtils;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.user.GroupManager;

import jakarta.annotation.Nonnull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfluenceComponent
@ExportAsService(PluginUpgradeTask.class)
public class AnalysisOnlyScanNewOrEditedUpgradeTask implements PluginUpgradeTask {
    private static final Logger log = LoggerFactory.getLogger(AnalysisOnlyScanNewOrEditedUpgradeTask.class);

    @ComponentImport
    private final ActiveObjects activeObjects;

    private final CQLSearchService cqlSearchService;
    private final PageManager pageManager;
    private final AnalysisService analysisService;

    @ComponentImport
    private final GroupManager groupManager;

    @ComponentImport
    private final UserAccessor userAccessor;

    /**
     * Page size for each CQL search, and so the number of page tasks submitted per batch.
     */
    private static final int RESULTS_LIMIT = 500;

    public AnalysisOnlyScanNewOrEditedUpgradeTask(ActiveObjects activeObjects, CQLSearchService cqlSearchService, PageManager pageManager, AnalysisService analysisService, GroupManager groupManager, UserAccessor userAccessor) {
        this.activeObjects = activeObjects;
        this.cqlSearchService = cqlSearchService;
        this.pageManager = pageManager;
        this.analysisService = analysisService;
        this.groupManager = groupManager;
        this.userAccessor = userAccessor;
    }

    /**
     * SAL runs a task when the plugin's recorded build number is below this value, so returning 1
     * makes this a first-upgrade task.
     */
    @Override
    public int getBuildNumber() {
        log.debug("Getting build number for upgrade task, returning {}", 1);
        return 1;
    }

    @Nonnull
    @Override
    public String getShortDescription() {
        return "Updates pages which have been modified since the last scan with [contentanalysis].constant = 0";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        log.info("Running AnalysisOnlyScanNewOrEditedUpgradeTask");
        ExecutorService executor = Executors.newFixedThreadPool(10);

        try {
            // Fetch the latest row from settings
            SettingEntity[] settings = activeObjects.find(SettingEntity.class, Query.select()
                    .order("ID DESC")
                    .limit(1));

            log.debug("Fetching Compliance scan settings");

            // An empty array, a missing user or a missing date returns an empty message set
            // without touching pages, and the finally block still shuts the unused pool down.
            if (!shouldRunTask(settings)) {
                return Collections.emptySet();
            }

            String actingUser = settings[0].getActingUser();
            Date lastScanDate = settings[0].getLastScheduledScan();

            ConfluenceUser admin =  userAccessor.getUserByName(actingUser);

            log.debug("Setting acting user to " + actingUser + " for upgrade task");

            // The CQL search runs as this user on the upgrade thread. Pool threads don't inherit
            // this thread-local, which is why processPage sets it again.
            AuthenticatedUserThreadLocal.set(admin);

            // Format the lastScanDate
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // The date keeps only minute precision in the JVM's default time zone. A scan at
            // 14:37:50 becomes 14:37, so pages edited earlier in that minute also match.
            String lastScanString = sdf.format(lastScanDate);

            log.debug("Starting upgrade task to update pages modified since " + lastScanString + " with content.property[contentanalysis].constant = 0");

            // Perform the search
            String cql = String.format("type = page AND content.property[classificationanalysis].constant = 1 AND lastmodified >= \"%s\"", lastScanString);
            int totalResults = cqlSearchService.countContent(cql);
            // Batches are read from the tail toward offset 0, which keeps the offsets of unread
            // batches stable if processed pages stop matching the query. For example, 1000 results
            // give offsets 500 then 0, and 300 results give one batch at 0. With 0 results, one
            // empty search still runs before the loop breaks.
            int startAt = Math.max(totalResults - RESULTS_LIMIT, 0); // Calculate startAt for the last batch
            int totalProcessed = 0;

            int batchNumber = 1;
            while (true) {
                PageResponse<Content> results = cqlSearchService.searchContent(cql, new SimplePageRequest(startAt, RESULTS_LIMIT), new Expansion[]{});

                // Process results asynchronously
                List<Future<Integer>> futures = new ArrayList<>();
                for (Content result : results.getResults()) {
                    // Each page becomes one task that writes the constant 0 and returns 1 or 0.
                    Future<Integer> future = executor.submit(() -> processPage(result.getId().asLong(), admin, 0));
                    futures.add(future);
                }

                // Collect results
                AtomicInteger processedPages = new AtomicInteger(0);
                for (Future<Integer> future : futures) {
                    // Waits for the pages in submission order. Because processPage catches
                    // Exception, a failing page adds 0 here instead of aborting the batch.
                    int processed = future.get(); // Wait for the result
                    processedPages.addAndGet(processed);
                }

                log.debug("Batch {}: Processed {} pages in batch", batchNumber, processedPages.get());
                totalProcessed += processedPages.get(); // Update total processed pages
                log.debug("Batch {}: Processed {} pages in total", batchNumber, totalProcessed);

                if (startAt <= 0) {
                    break; // All results processed
                }

                startAt = Math.max(startAt - RESULTS_LIMIT, 0);
                batchNumber++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error occurred during upgrade task", e);
            // Thrown on, so the upgrade counts as failed and runs again.
            throw e;
        } finally {
            log.debug("Finished AnalysisOnlyScanNewOrEditedUpgradeTask. Shutting down executor");
            // shutdown lets queued page tasks finish. After 60 seconds, or if this thread is
            // interrupted, shutdownNow interrupts whatever is still running.
            executor.shutdown();
            try {
                if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException ie) {
                executor.shutdownNow();
            }
        }
        return Collections.emptySet();
    }

    /**
     * Runs on a pool thread: it sets the acting user there, loads the page by id and writes
     * constant through AnalysisService. It returns 1 when no exception escaped, even when the id
     * no longer resolves to a page and nothing is written, and 0 when one was caught.
     */
    public int processPage(Long pageId, ConfluenceUser actingUser, int constant) {
        try {
            AuthenticatedUserThreadLocal.set(actingUser);
            Page page = pageManager.getPage(pageId);
            if (page != null) {
                analysisService.createOrUpdateAnalysisProperty(page, constant);
            }
        } catch (Exception e) {
            log.error("Error occurred migrating a page", e);
            return 0;
        }
        return 1;
    }
    /**
     * Looks only at the first element, which doUpgrade's descending-ID query makes the newest row.
     */
    public boolean shouldRunTask(SettingEntity[] settings) {
        //if settings is zero in length, the task should not run
        if (settings.length == 0) {
            log.debug("No Compliance scan settings found, stopping upgrade task.");
            return false;
        }

        String actingUser = settings[0].getActingUser();

        //if acting user is null, the task should not run
        if (actingUser == null) {
            log.debug("No acting user found in Compliance scan settings, stopping upgrade task.");
            return false;
        }

        Date lastScanDate = settings[0].getLastScheduledScan();
        //if lastScanDate is null, the task should not run
        if (lastScanDate == null) {
            log.debug("No last scheduled scan date found in Compliance scan settings, stopping upgrade task.");
            return false;
        }

        return true;
    }

    /**
     * Names the plugin whose recorded build number is compared with getBuildNumber; PluginUtils
     * supplies the key.
     */
    @Nonnull
    @Override
    public String getPluginKey() {
        return PluginUtils.getPluginPropertiesPluginKey();
    }
}
