/*
 * Finds and repairs stale ExtractionResult rows stored through ActiveObjects. handleMaintenance
 * first runs removeInvalidEntries, which works under a cluster lock to remove duplicate rows per
 * page and rows whose page no longer exists. It then runs validateSpaceIds, which aligns each
 * row's stored space id with its page's current space, and it sums the counts from both. With
 * readOnly set, the same passes count what they would change but skip deletions and space-id
 * updates; this is the only difference between getInvalidEntriesSize and performMaintenance. Row
 * scans read REQUEST_LIMIT rows at a time, using ExtractionResultCursor for keyset paging over
 * (PAGE_ID, ID).
 */
package co.uk.dralavan.compliance.service.maintenance;

import co.uk.dralavan.compliance.entity.analysis.ExtractionResult;
import co.uk.dralavan.compliance.entity.automation.ActionInstance;
import co.uk.dralavan.compliance.json.capture.ExtractionResultJson;
import co.uk.dralavan.compliance.service.AnalysisService;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.pages.Page;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Named;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("extractionResultMaintenanceService")
public class ExtractionResultMaintenanceService {
    /**
     * Page size for space, page and row queries. Cursor loops stop on a short batch: with 120
     * rows, batches of 50, 50 and 20 are read, and the 20 ends the loop.
     */
    private static final int REQUEST_LIMIT = 50;
    /**
     * The name is fixed, so every node running this service contends for the same cluster lock.
     */
    private static final String MAINTENANCE_LOCK_NAME = AnalysisService.class.getName() + ".maintenanceTask";
    private final static Logger log = LoggerFactory.getLogger(ExtractionResultMaintenanceService.class);

    @ComponentImport
    private final ContentService contentService;

    @ComponentImport
    private final SpaceService spaceService;

    @ComponentImport
    private final ActiveObjects activeObjects;

    @ComponentImport
    private final ClusterLockService clusterLockService;

    public ExtractionResultMaintenanceService (ContentService contentService,
                                               SpaceService spaceService,
                                               ActiveObjects activeObjects,
                                               ClusterLockService clusterLockService) {
        this.contentService = contentService;
        this.spaceService = spaceService;
        this.activeObjects = activeObjects;
        this.clusterLockService = clusterLockService;
    }

    public int performMaintenance () {
        return handleMaintenance(false);
    }

    /**
     * Recursively sets the space id on every row for this page and all its descendants, matched by
     * page id. It does not take the maintenance lock and has no readOnly mode.
     */
    public void updateExtractionResultSpaceId(Page page, Long newSpaceId) {
        ExtractionResult[] extractionResults = activeObjects.find(ExtractionResult.class,
                Query.select().where("PAGE_ID = ?", page.getId()));

        for(ExtractionResult extractionResult : extractionResults) {
            extractionResult.setSpaceId(newSpaceId);
            extractionResult.save();
        }

        for (Page child : page.getChildren()) {
            updateExtractionResultSpaceId(child, newSpaceId);
        }
    }

    public int getInvalidEntriesSize () {
        return handleMaintenance(true);
    }

    /**
     * The total mixes removable rows with rows whose space id differs, so in readOnly mode one row
     * can be counted by both passes.
     */
    private int handleMaintenance (boolean readOnly) {
        int invalidEntriesSize = 0;
        invalidEntriesSize += removeInvalidEntries(readOnly);
        invalidEntriesSize += validateSpaceIds(readOnly);

        return invalidEntriesSize;
    }

    public int validateSpaceIds (boolean readOnly) {
        int invalidSpaceIds = 0;
        ExtractionResultCursor extractionResultCursor = new ExtractionResultCursor();
        boolean isMore = true;
        while (isMore) {
            ExtractionResult[] extractionResults = activeObjects.find(ExtractionResult.class,
                    generateCursorQuery(extractionResultCursor));

            // An empty batch means the previous batch ended exactly at the last row.
            if (extractionResults.length == 0) {
                break;
            }

            // The cursor is moved to the batch's last row before the batch is processed.
            extractionResultCursor.setCursorValues(extractionResults[extractionResults.length -1]);

            for (ExtractionResult extractionResult : extractionResults) {
                // The space expansion is requested so that getSpace() is populated on the returned
                // Content.
                Content content = contentService.find(new Expansion("space"))
                        .withId(ContentId.of(extractionResult.getPageId())).fetchOrNull();

                // Rows whose page no longer exists are left alone here. removeDeletedPageEntries,
                // which runs earlier in handleMaintenance, deals with them.
                if (content != null) {
                    Space space = content.getSpace();
                    if (extractionResult.getSpaceId() != space.getId()) {
                        invalidSpaceIds++;

                        if (!readOnly) {
                            extractionResult.setSpaceId(space.getId());
                            extractionResult.save();
                        }
                    }
                }
            }
            isMore = extractionResults.length == REQUEST_LIMIT;
        }
        return invalidSpaceIds;
    }

    private int removeInvalidEntries(boolean readOnly) {
        Lock lock = clusterLockService.getLockForName(MAINTENANCE_LOCK_NAME);
        int invalidEntriesSize = 0;

        // tryLock does not wait: if another run holds the lock, both removal passes are skipped
        // and add 0, while validateSpaceIds still runs afterwards.
        if (lock.tryLock()) {
            // Released even when a pass throws, so later runs are not skipped.
            try {
                invalidEntriesSize += removeDuplicateEntries(readOnly);
                invalidEntriesSize += removeDeletedPageEntries(readOnly);
            } finally {
                lock.unlock();
            }
        } else {
            log.debug("Extraction Result Maintenance task has already started");
        }
        return invalidEntriesSize;
    }

    private int removeDuplicateEntries (boolean readOnly) {
        int invalidEntriesSize = 0;

        boolean isMore = true;
        int start = 0;
        while (isMore) {
            // Spaces are paged by offset, with start advancing by REQUEST_LIMIT until hasMore is
            // false.
            PageResponse<Space> spaces = spaceService.find()
                    .fetchMany(new SimplePageRequest(start, REQUEST_LIMIT));
            List<Space> spaceList = spaces.getResults();

            for (Space space : spaceList) {
                invalidEntriesSize += removeDuplicatesInSpace(space, readOnly);
            }
            isMore = spaces.hasMore();
            start += REQUEST_LIMIT;
        }
        return invalidEntriesSize;
    }

    private int removeDuplicatesInSpace (Space space, boolean readOnly) {
        int invalidEntriesSize = 0;

        // Any exception ends the scan of this space but keeps the count gathered so far, and the
        // outer loop moves on to the next space.
        try {
            int start = 0;
            boolean isMore = true;
            while (isMore) {
                // The version expansion is needed because removeDuplicatesOnPage compares the
                // current version number with each row's page version.
                PageResponse<Content> pages = contentService.find(new Expansion("version"))
                        .withSpace(space)
                        .fetchMany(ContentType.PAGE, new SimplePageRequest(start, REQUEST_LIMIT));

                List<Content> results = pages.getResults();
                for (Content content : results) {
                    invalidEntriesSize += removeDuplicatesOnPage(content, readOnly);
                }

                isMore = pages.hasMore();
                start += REQUEST_LIMIT;
            }

        } catch (Exception e) {
            log.error("Error in Space Maintenance: {}", e.getMessage());
        }

        return invalidEntriesSize;
    }

    //removes identical extractionResult entries on a page and sets entries older than the
    //current page version to inactive
    private int removeDuplicatesOnPage (Content content, boolean readOnly) {
        int invalidEntriesSize = 0;

        try {
            ExtractionResult[] extractionResults = activeObjects.find(ExtractionResult.class,
                    Query.select().where("PAGE_ID = ?", content.getId().asLong()));

            Set<ExtractionResultJson> resultSet = new HashSet<>();

            for (ExtractionResult extractionResult : extractionResults) {
                if (extractionResult.isActive()) {
                    // A row for an older page version is marked inactive and saved even when
                    // readOnly is set, and this change is not added to the count.
                    if (content.getVersion().getNumber() > extractionResult.getPageVersion()) {
                        extractionResult.setActive(false);
                        extractionResult.save();
                    }
                }

                // Rows count as equal when their extraction entity id, page id, page version and
                // captured text give equal ExtractionResultJson values. The first such row in the
                // order returned is kept, and later ones become deletion candidates.
                ExtractionResultJson extractionResultJson = new ExtractionResultJson(extractionResult.getExtractionEntity().getID(),
                        extractionResult.getPageId(),
                        extractionResult.getPageVersion(),
                        extractionResult.getCapturedText());

                if (resultSet.contains(extractionResultJson)) {
                    // A duplicate that an action instance refers to is kept and not counted.
                    if (deleteExtractionResult(extractionResult, readOnly)) {
                        invalidEntriesSize++;
                    }
                }
                resultSet.add(extractionResultJson);
            }

        } catch (Exception e) {
            log.error("Error in Page Maintenance: {}", e.getMessage());
        }
        return invalidEntriesSize;
    }

    /**
     * The first query, with the cursor still at -1 and null, has no WHERE clause. After that, if
     * the last row had PAGE_ID 12 and ID 40, the next batch covers PAGE_ID 12 with ID above 40,
     * then PAGE_ID 13 onward.
     */
    private Query generateCursorQuery(ExtractionResultCursor extractionResultCursor) {
        String fields = "ID, PAGE_ID, ACTIVE, PAGE_VERSION, CAPTURED_TEXT, EXTRACTION_ENTITY_ID";

        if (extractionResultCursor.getExtractionId() <= 0 && extractionResultCursor.getPageId() == null) {
            return Query.select(fields)
                    .order("PAGE_ID ASC, ID ASC")
                    .limit(REQUEST_LIMIT);
        }
        else {
            // Continue after the last (PAGE_ID, ID) pair in the same ordering
            return Query.select(fields)
                    .where("PAGE_ID > ? OR (PAGE_ID = ? AND ID > ?)", extractionResultCursor.getPageId(),
                            extractionResultCursor.getPageId(), extractionResultCursor.getExtractionId())
                    .order("PAGE_ID ASC, ID ASC")
                    .limit(REQUEST_LIMIT);
        }
    }

    /**
     * Keyset paging suits this pass because rows are deleted during the scan. An offset would skip
     * rows that moved up after a delete.
     */
    private int removeDeletedPageEntries(boolean readOnly) {
        int invalidEntriesSize = 0;
        ExtractionResultCursor extractionResultCursor = new ExtractionResultCursor();
        boolean isMore = true;

        while (isMore) {
            ExtractionResult[] extractionResults = activeObjects.find(ExtractionResult.class,
                    generateCursorQuery(extractionResultCursor));

            if (extractionResults.length == 0) {
                break;
            }

            extractionResultCursor.setCursorValues(extractionResults[extractionResults.length -1]);

            for (ExtractionResult extractionResult : extractionResults) {
                Content content = contentService.find(new Expansion("version"))
                        .withId(ContentId.of(extractionResult.getPageId())).fetchOrNull();
                // A null lookup is taken to mean the page was removed, so the row becomes a
                // deletion candidate.
                if (content == null) {

                    if (deleteExtractionResult(extractionResult, readOnly)) {
                        invalidEntriesSize++;
                    }
                }
            }
            isMore = extractionResults.length == REQUEST_LIMIT;
        }
        return invalidEntriesSize;
    }

    /**
     * Returns true when no ActionInstance refers to the row, whether or not the row was deleted.
     * This way readOnly runs count the same rows that a real run would delete.
     */
    private boolean deleteExtractionResult (ExtractionResult extractionResult, boolean readOnly) {
        int actionsCount = activeObjects.count(ActionInstance.class,
                Query.select().where("EXTRACTION_RESULT_ID = ?", extractionResult.getID()));

        if (actionsCount == 0) {
            if (!readOnly) {
                activeObjects.delete(extractionResult);
            }
            return true;
        }
        return false;
    }
}
