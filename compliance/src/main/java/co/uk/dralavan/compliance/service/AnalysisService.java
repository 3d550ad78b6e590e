/*
 * Runs content extraction over Confluence pages and records the outcome on each page as a content
 * property under ANALYSIS_CP_KEY, holding the time, the latest version number and a status.
 * processPageRealTime is the event entry point. It first sets an existing tracker to 0, then
 * checks the newest settings row and the scope. Inside a transaction it calls processPage, which
 * deactivates older results, runs extractions on earlier versions if asked and then on the latest,
 * and finally sets the tracker to 1. Delete and trash events remove a page's results along with
 * their action instances and notifications. Restore reruns the real-time path, and
 * processMaintenanceScan wipes all results and trackers.
 */
package co.uk.dralavan.compliance.service;

import co.uk.dralavan.compliance.entity.ComplianceNotification;
import co.uk.dralavan.compliance.entity.SettingEntity;
import co.uk.dralavan.compliance.entity.analysis.ExtractionResult;
import co.uk.dralavan.compliance.entity.automation.ActionInstance;
import co.uk.dralavan.compliance.entity.extractions.ExtractionEntity;
import co.uk.dralavan.compliance.json.analysis.AnalysisTrackerJson;
import co.uk.dralavan.compliance.json.settings.StatusJson;
import co.uk.dralavan.compliance.service.settings.SettingsService;
import co.uk.dralavan.compliance.utils.JsonUtils;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.validation.ValidationResult;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.util.Date;
import java.util.Objects;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("analysisService")
public class AnalysisService {
    public static final String ANALYSIS_CP_KEY = "classificationanalysis";
    private static final Logger log = LoggerFactory.getLogger(AnalysisService.class);
    @ComponentImport
    private final ActiveObjects activeObjects;
    @ComponentImport
    private final ContentPropertyService contentPropertyService;
    @ComponentImport
    private final ContentService contentService;
    @ComponentImport
    private final PageManager pageManager;
    @ComponentImport
    private final TransactionTemplate transactionTemplate;
    @ComponentImport
    private final CQLSearchService cqlSearchService;

    private final LogService logService;
    private final ExtractionService extractionService;
    private final ScopeService scopeService;
    private final SettingsService settingsService;
    @Inject
    public AnalysisService(ActiveObjects activeObjects, ContentPropertyService contentPropertyService, ContentService contentService, PageManager pageManager, TransactionTemplate transactionTemplate, CQLSearchService cqlSearchService, LogService logService, ExtractionService extractionService, ScopeService scopeService, SettingsService settingsService) {
        this.activeObjects = activeObjects;
        this.contentPropertyService = contentPropertyService;
        this.contentService = contentService;
        this.pageManager = pageManager;
        this.transactionTemplate = transactionTemplate;
        this.cqlSearchService = cqlSearchService;
        this.logService = logService;
        this.extractionService = extractionService;
        this.scopeService = scopeService;
        this.settingsService = settingsService;
    }

    /**
     * If scanning is then turned off or the page is out of scope, a tracker set to 0 here is left
     * at 0.
     */
    public void processPageRealTime(Page page, boolean isAutomatedAction) {
        JsonContentProperty contentProperty = contentPropertyService.find()
                .withContentId(page.getContentId())
                .withPropertyKey(ANALYSIS_CP_KEY)
                .fetchOrNull();
        // Only a page that already has a tracker is reset to status 0, so a page never analyzed
        // gets no tracker until processPage finishes.
        if (contentProperty != null) {
            createOrUpdateAnalysisProperty(page, 0);
        }

        // Only the settings row with the highest ID counts. With no rows the method stops. A null
        // real-time flag does not stop it, because Boolean.FALSE.equals(null) is false.
        final SettingEntity[] settings = activeObjects.find(SettingEntity.class, Query.select().order("ID DESC").limit(1));
        if (settings.length == 0 || Boolean.FALSE.equals(settings[0].getRealTimeScan())) {
            return;
        }

        // A page without a space stops here. processPage needs the space, because
        // clearPreviousResults reads page.getSpace().getId().
        if (page.getSpace() == null || !scopeService.inScope(page.getSpace(), scopeService.getScope())) {
            return;
        }

        transactionTemplate.execute(() -> {
            // A null previous-versions setting counts as false, so only the latest version is
            // scanned.
            processPage(page, "realTime", isAutomatedAction, Boolean.TRUE.equals(settings[0].getRealTimeScanPrevVersions()), extractionService.getEnabledExtractions());
            return true;
        });
    }
    /**
     * The caller supplies the origin label and the enabled extractions, and this method sets the
     * tracker to status 1 once all extraction calls return.
     */
    public void processPage(Page page, String origin, boolean isAutomatedAction, boolean scanPreviousVersions, ExtractionEntity[] enabledExtractions) {
        // Older active results are deactivated before new extractions run, so the latest version's
        // rows are not touched by this step.
        clearPreviousResults(page);
        if(scanPreviousVersions) {
            for(int version = 1; version < page.getLatestVersion().getVersion(); version++) {
                AbstractPage pageByVersion = pageManager.getPageByVersion(page, version);
                if (pageByVersion != null) {
                    extractionService.handlePageExtractions(page.getId(), pageByVersion, page.getSpace(), enabledExtractions, origin,isAutomatedAction);
                }
                else {
                    log.error("Error getting Page {} for Version {}" , page.getId(), version);
                }
            }
        }
        extractionService.handlePageExtractions(page.getId(), page, page.getSpace(), enabledExtractions, origin, isAutomatedAction);
        createOrUpdateAnalysisProperty(page, 1);
    }

    /**
     * Deletes every extraction result row, with the action instances and notifications that point
     * at them, and removes the analysis tracker from every page. It then clears the last scheduled
     * scan time.
     */
    public void processMaintenanceScan() {
        logService.addScanLog(AuthenticatedUserThreadLocal.getUsername(), "Maintenance: Deleting Entries", "init");
        // "ID > 0" matches every row with a positive ID. Rows that point at results go first.
        activeObjects.executeInTransaction(() -> {
            activeObjects.deleteWithSQL(ActionInstance.class, "ID > 0");
            activeObjects.deleteWithSQL(ComplianceNotification.class, "ID > 0");
            return activeObjects.deleteWithSQL(ExtractionResult.class, "ID > 0");
        });
        logService.addScanLog(AuthenticatedUserThreadLocal.getUsername(), "Maintenance: Deleting Content Properties", "init");
        // Content is fetched in pages of 200, and startAt advances by the number actually
        // returned. For example, 450 pages are read with requests at 0, 200 and 400, and the loop
        // ends when hasMore is false.
        int startAt = 0;
        PageResponse<Content> results;
        // results is always assigned in the loop body before the update expression reads hasMore.
        for (boolean isMore = true; isMore; isMore = results.hasMore()) {
            results = cqlSearchService.searchContent("type = page", new SimplePageRequest(startAt, 200));
            for (Content result : results.getResults()) {
                // Each page's property is deleted in its own transaction. The content is looked up
                // again by id, and a page that cannot be fetched is skipped.
                transactionTemplate.execute(() -> {
                    Content content = contentService.find().withId(result.getId()).fetchOrNull();
                    if (content != null) {
                        JsonContentProperty versionCp = contentPropertyService.find()
                                .withContentId(result.getId())
                                .withPropertyKey(ANALYSIS_CP_KEY)
                                .fetchOrNull();
                        if (versionCp != null) {
                            contentPropertyService.delete(versionCp);
                        }
                    }
                    return true;
                });
            }
            startAt += results.getResults().size();
        }
        settingsService.setLastScheduledScan(null);
        logService.addScanLog(AuthenticatedUserThreadLocal.getUsername(), "Maintenance: Running Scan", "init");
    }

    /**
     * Matches only active rows for this page id and space whose version is below the latest. With
     * latest version 5, for example, rows from versions 1 to 4 become inactive.
     */
    private void clearPreviousResults(AbstractPage page) {
        activeObjects.executeInTransaction(() -> {
            for(ExtractionResult extractionResult : activeObjects.find(ExtractionResult.class, "PAGE_ID = ? AND PAGE_VERSION < ? AND SPACE_ID = ? AND ACTIVE = ?", page.getId(), page.getLatestVersion().getVersion(), page.getSpace().getId(), true)) {
                extractionResult.setActive(false);
                extractionResult.save();
            }
            return true;
        });
    }

    /**
     * Writes the tracker JSON (the current time, the latest version number and the given status)
     * by updating the existing property or creating a new one.
     */
    public void createOrUpdateAnalysisProperty(AbstractPage page, int status) {
        Content content = contentService.find()
                .withId(page.getContentId())
                .fetchOrNull();
        // Without content the property cannot be built, so the method logs and leaves any existing
        // tracker unchanged.
        if (content == null) {
            log.error("Content not found for page: {}", page.getId());
            return;
        }

        String analysisJson = getAnalysisJsonString(new AnalysisTrackerJson(new Date() , page.getLatestVersion().getVersion(), status));
        JsonContentProperty existingProperty = contentPropertyService.find()
                .withContentId(page.getContentId())
                .withPropertyKey(ANALYSIS_CP_KEY)
                .fetchOrNull();
        JsonContentProperty.ContentPropertyBuilder propertyBuilder = JsonContentProperty.builder()
                .content(content)
                .key(ANALYSIS_CP_KEY)
                .value(new JsonString(analysisJson));

        try {
            ValidationResult validationResult;
            JsonContentProperty property;
            if (existingProperty != null) {
                // An update must carry the next version of the existing property.
                // Objects.requireNonNull throws NullPointerException if the existing property has
                // no version.
                property = propertyBuilder.version(Objects.requireNonNull(existingProperty.getVersion()).nextBuilder().build()).build();
                validationResult = contentPropertyService.validator().validateUpdate(property);
                if (validationResult.isValid() && validationResult.isAuthorized()) {
                    contentPropertyService.update(property);
                    log.debug("Updated Content Property: {}", property.getValue().getValue());
                }
            } else {
                property = propertyBuilder.build();
                validationResult = contentPropertyService.validator().validateCreate(property);
                if (validationResult.isValid() && validationResult.isAuthorized()) {
                    contentPropertyService.create(property);
                    log.debug("Created Content Property: {}", property.getValue().getValue());
                }
            }
            if(!validationResult.isValid() || !validationResult.isAuthorized()) {
                log.debug("Failed to Create or Update Content Property: {}", property.getValue().getValue());
                validationResult.getErrors().forEach((e) -> log.debug(e.getMessage().getTranslation()));
            }
        } catch (ServiceException e) {
            log.error("Service Exception while attempting to create or update analysis content property: {}", e.toString());
        }
    }

    /**
     * Returns null after logging if marshalling throws IOException.
     */
    private String getAnalysisJsonString(AnalysisTrackerJson json) {
        try {
            return JsonUtils.marshal(json);
        } catch (IOException e) {
            log.error("Error Marshalling Analysis Tracker JSON - {}", e.getMessage());
        }
        return null;
    }

    public void onDeletePage(Page page) {
        // Action instances and notifications go before their extraction results, all in one
        // transaction. Results are matched on the latest version's id.
        activeObjects.executeInTransaction(() -> {
            final ExtractionResult[] extractionResults = activeObjects.find(ExtractionResult.class, "PAGE_ID = ?", page.getLatestVersion().getId());
            for(ExtractionResult extractionResult : extractionResults) {
                activeObjects.deleteWithSQL(ActionInstance.class, "EXTRACTION_RESULT_ID = ?", extractionResult.getID());
                activeObjects.deleteWithSQL(ComplianceNotification.class, "EXTRACTION_RESULT_ID = ?", extractionResult.getID());
            }
            activeObjects.deleteWithSQL(ExtractionResult.class, "PAGE_ID = ?", page.getLatestVersion().getId());
            return null;
        });
    }

    public void onTrashPage(Page page) {
        // The extraction results are deleted as on removal, with their action instances and
        // notifications.
        onDeletePage(page);
    }

    /**
     * The restored page goes through the same settings and scope checks as a live edit, flagged as
     * an automated action.
     */
    public void onRestorePage(Page page) {
        processPageRealTime(page, true);
    }

    public StatusJson getStatus() {
        return scopeService.getStatus();
    }
}
