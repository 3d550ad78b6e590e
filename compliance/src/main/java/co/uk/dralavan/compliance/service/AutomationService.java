/*
 * Redacts a result's captured text from every stored version of its Confluence page and records a
 * REDACT action instance for it. Result ids come either from a caller's list or from one
 * sensitive-data search. For each active result, every row with the same page and captured text is
 * found. The action is created first so that its id can go into the redaction link. redactPage
 * then rewrites all versions in one transaction, reindexes the page and checks through
 * confirmRedact that no version still holds the text. On success every match is deactivated, and
 * on failure the action is deleted again.
 */
package co.uk.dralavan.compliance.service;

import co.uk.dralavan.compliance.entity.analysis.ExtractionResult;
import co.uk.dralavan.compliance.entity.automation.ActionInstance;
import co.uk.dralavan.compliance.json.analysis.AnalysisResultJson;
import co.uk.dralavan.compliance.json.analysis.SearchResultJson;
import co.uk.dralavan.compliance.json.request.AdHocChangeRequestJson;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.IndexManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import net.java.ao.DBParam;
import net.java.ao.Query;

@Named("automationService")
public class AutomationService {

    @ComponentImport
    private final PageManager pageManager;
    @ComponentImport
    private final IndexManager indexManager;
    private final SensitiveSearchService sensitiveSearchService;
    @ComponentImport
    private final ActiveObjects activeObjects;
    @ComponentImport
    private final TransactionTemplate transactionTemplate;
    private final LogService logService;
    @ComponentImport
    private final SpaceManager spaceManager;
    @ComponentImport
    private final SettingsManager settingsManager;
    @Inject
    public AutomationService(PageManager pageManager, IndexManager indexManager, SensitiveSearchService sensitiveSearchService, ActiveObjects activeObjects, TransactionTemplate transactionTemplate, LogService logService, SpaceManager spaceManager, SettingsManager settingsManager) {
        this.pageManager = pageManager;
        this.indexManager = indexManager;
        this.sensitiveSearchService = sensitiveSearchService;
        this.activeObjects = activeObjects;
        this.transactionTemplate = transactionTemplate;
        this.logService = logService;
        this.spaceManager = spaceManager;
        this.settingsManager = settingsManager;
    }

    /**
     * Null ids and results already inactive, such as those redacted with an earlier match, are
     * skipped. Every result with the same page and captured text is handled together. One REDACT
     * action is recorded against the first match, and all matches go inactive only when redaction
     * is confirmed.
     */
    public void redactSelectedItems(boolean automatic, ConfluenceUser user, List<Integer> items) {
        for(Integer item : items) {
            if(item != null) {
                ExtractionResult entity = activeObjects.get(ExtractionResult.class, item);
                if (!entity.isActive()) {
                    continue;
                }
                // The query filters on neither ACTIVE nor space, and it has no order clause, so
                // which match owns the action depends on the database.
                ExtractionResult[] matchingItems = activeObjects.find(ExtractionResult.class, Query.select().where("PAGE_ID = ? AND CAPTURED_TEXT = ?", entity.getPageId(), entity.getCapturedText()));
                ActionInstance created = activeObjects.create(ActionInstance.class,
                        new DBParam("DATE", new Date()),
                        new DBParam("EXTRACTION_RESULT_ID", matchingItems[0].getID()),
                        new DBParam("ACTION_LABEL", null),
                        new DBParam("ACTION_LEVEL", null),
                        new DBParam("ACTION_TYPE", "REDACT"),
                        new DBParam("ACTION_USER", null),
                        new DBParam("AUTOMATIC", automatic),
                        new DBParam("PAGE_ID", entity.getPageId()),
                        new DBParam("USER", user.getName()));
                // The new action's id is passed in so the audit link placed in the page names this
                // exact action.
                if (redactPage(entity.getPageId(), entity.getCapturedText(), created.getID())) {
                    for (ExtractionResult res : matchingItems) {
                        res.setActive(false);
                        res.save();
                    }
                } else {
                    // Removing the action on failure means a REDACT action is kept only for text
                    // that confirmRedact found gone from every version.
                    activeObjects.delete(created);
                }
            }
        }
    }

    /**
     * Runs a single search with the request's spaces, extractions and query, and redacts only the
     * results that call returns. Each result is handled exactly as in redactSelectedItems.
     */
    public void redactAllItems(boolean automatic, ConfluenceUser user, AdHocChangeRequestJson changeRequestJson) {
        SearchResultJson results  = sensitiveSearchService.searchSensitiveData(changeRequestJson.getSpaces(), changeRequestJson.getExtractions(), 0, 1000, changeRequestJson.getQuery(), null, null, null, null);
        for(AnalysisResultJson result : results.getResults()) {
            ExtractionResult entity = activeObjects.get(ExtractionResult.class, result.getId());
            if (!entity.isActive()) {
                continue;
            }
            ExtractionResult[] matchingItems = activeObjects.find(ExtractionResult.class, Query.select().where("PAGE_ID = ? AND CAPTURED_TEXT = ?", entity.getPageId(), entity.getCapturedText()));
            ActionInstance created = activeObjects.create(ActionInstance.class,
                    new DBParam("DATE", new Date()),
                    new DBParam("EXTRACTION_RESULT_ID", matchingItems[0].getID()),
                    new DBParam("ACTION_LABEL", null),
                    new DBParam("ACTION_LEVEL", null),
                    new DBParam("ACTION_TYPE", "REDACT"),
                    new DBParam("ACTION_USER", null),
                    new DBParam("AUTOMATIC", automatic),
                    new DBParam("PAGE_ID", entity.getPageId()),
                    new DBParam("USER", user.getName()));
            if (redactPage(entity.getPageId(), entity.getCapturedText(), created.getID())) {
                for (ExtractionResult res : matchingItems) {
                    res.setActive(false);
                    res.save();
                }
            } else {
                activeObjects.delete(created);
            }
        }
    }

    /**
     * Walks from the latest version down to 1 and returns false as soon as any body still contains
     * the text as a literal substring. For example, with latest version 3 and the text left in
     * version 2, it returns false. Missing versions are skipped, and an unknown page id also gives
     * false.
     */
    private Boolean confirmRedact(Long pageId, String text) {
        AbstractPage page = pageManager.getPage(pageId);
        if(page != null) {
            page = page.getLatestVersion();
            for(int i = page.getVersion(); i >= 1; i--) {
                Page versionPage = (Page) pageManager.getPageByVersion(page, i);
                if(versionPage != null) {
                    String body = versionPage.getBodyAsString();
                    if(body.contains(text)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }
    /**
     * The result of this method is the result of the transaction, which is confirmRedact's answer
     * after all versions are saved.
     */
    private Boolean redactPage(Long pageId, String text, Integer actionLogId) {
        return transactionTemplate.execute(() -> {
            AbstractPage page = pageManager.getPage(pageId);
            if(page != null) {
                page = page.getLatestVersion();
                for(int i = page.getVersion(); i >= 1; i--) {
                    Page versionPage = (Page) pageManager.getPageByVersion(page, i);
                    if(versionPage != null) {
                        String body = versionPage.getBodyAsString();
                        // The captured text is matched literally, not as a pattern
                        String quotedText = Pattern.quote(text);
                        // Group 1 runs from a tag's '<' through a double quote, and group 3 runs
                        // from after the text through another quote to '>'. This catches the text
                        // where it sits inside a quoted attribute value.
                        String regex = "(<[^>]*\"[^>]*)("+quotedText+")([^>]*\"[^>]*>)";
                        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
                        baseUrl += "/plugins/servlet/server-classification/audit?page=action&amp;id=" + actionLogId;
                        // Inside such a tag the text becomes a single █. For example, title="my
                        // secret" with text secret becomes title="my █".
                        body = body.replaceAll(regex, "$1█$3");
                        // Each remaining occurrence becomes a link to the audit page showing one █
                        // per character: new String(new char[n]) gives n NUL characters, and each
                        // is then replaced. For example, "secret" shows as six █. The ampersand in
                        // the link is written as &amp; because it sits inside the stored page
                        // markup.
                        versionPage.setBodyAsString(body.replaceAll(quotedText, "<a title=\"This text has been redacted using Compliance for Confluence. The ID of this redact is "+actionLogId+". Click here to find out more.\" href=\""+baseUrl+"\">" + new String(new char[text.length()]).replace("\0", "█") + "</a>"));
                        if(i == 1) {
                            versionPage.setPosition(0);
                        }
                        // Events and autowatch are suppressed for these saves, but notifications
                        // are not. The page is reindexed below instead.
                        SaveContext saveContext = new DefaultSaveContext.Builder()
                                .suppressNotifications(false)
                                .suppressAutowatch(true)
                                .suppressEvents(true)
                                .build();
                        pageManager.saveContentEntity(versionPage, saveContext);
                    }
                }
                // Only the latest version object is reindexed, after every version has been saved.
                indexManager.reIndex(page);
            }
            // The check runs inside the same transaction, after the saves. A page that was not
            // found also gives false here, so the caller deletes the action.
            return confirmRedact(pageId, text);
        });
    }
}
