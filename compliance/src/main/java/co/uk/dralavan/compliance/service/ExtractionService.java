/*
 * Scans one Confluence page version for sensitive text, stores each new match as an
 * ExtractionResult, and runs the automation rules that cover it. handlePageExtractions drives the
 * path: getDetectionsFromAPI asks the external detection API (latest versions only),
 * getExtractionsFromPage adds matches of the enabled regular expressions, createExtractionResults
 * persists only unseen matches, and handleAutomationRules passes each new result through
 * performAutomatedActions to performAction. deleteExtraction removes an extraction together with
 * every row that refers to it, and the maintenance methods delegate to
 * ExtractionResultMaintenanceService.
 */
package co.uk.dralavan.compliance.service;

import co.uk.dralavan.compliance.entity.ComplianceNotification;
import co.uk.dralavan.compliance.entity.analysis.ExtractionResult;
import co.uk.dralavan.compliance.entity.automation.ActionInstance;
import co.uk.dralavan.compliance.entity.automation.AutomationActionEntity;
import co.uk.dralavan.compliance.entity.automation.AutomationEntity;
import co.uk.dralavan.compliance.entity.automation.AutomationExtractionEntity;
import co.uk.dralavan.compliance.entity.automation.AutomationScopeEntity;
import co.uk.dralavan.compliance.entity.extractions.ExtractionEntity;
import co.uk.dralavan.compliance.entity.extractions.WhitelistEntity;
import co.uk.dralavan.compliance.exception.externalapi.ExternalAPINotConfiguredException;
import co.uk.dralavan.compliance.exception.externalapi.ExternalAPIResponseException;
import co.uk.dralavan.compliance.json.externalapi.ExternalAPIConfigJson;
import co.uk.dralavan.compliance.json.externalapi.ExternalAPIRequest;
import co.uk.dralavan.compliance.json.externalapi.ExternalAPIResponse;
import co.uk.dralavan.compliance.json.level.LevelJson;
import co.uk.dralavan.compliance.service.externalapi.ExternalAPIService;
import co.uk.dralavan.compliance.service.maintenance.ExtractionResultMaintenanceService;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HTMLSearchableTextUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

@Named("extractionService")
public class ExtractionService {
    private static final Logger log = LoggerFactory.getLogger(ExtractionService.class);

    @ComponentImport
    private final ActiveObjects activeObjects;
    private final ClassificationService classificationService;
    @ComponentImport
    private final LabelManager labelManager;
    @ComponentImport
    private final PageManager pageManager;
    private final AutomationService automationService;
    @ComponentImport
    private final UserAccessor userAccessor;
    private final ExtractionResultMaintenanceService extractionResultMaintenanceService;
    private final ExternalAPIService externalAPIService;
    private final SettingsManager settingsManager;
    private final WhitelistService whitelistService;

    @Inject
    public ExtractionService(ActiveObjects activeObjects, ClassificationService classificationService,
                             LabelManager labelManager, PageManager pageManager, AutomationService automationService,
                             UserAccessor userAccessor,
                             ExtractionResultMaintenanceService extractionResultMaintenanceService,
                             ExternalAPIService externalAPIService, SettingsManager settingsManager,
                             WhitelistService whitelistService) {
        this.activeObjects = activeObjects;
        this.classificationService = classificationService;
        this.labelManager = labelManager;
        this.pageManager = pageManager;
        this.automationService = automationService;
        this.userAccessor = userAccessor;
        this.extractionResultMaintenanceService = extractionResultMaintenanceService;
        this.externalAPIService = externalAPIService;
        this.settingsManager = settingsManager;
        this.whitelistService = whitelistService;
    }

    /**
     * Any checked failure is wrapped in a RuntimeException. Because the API call comes first, a
     * failing external call aborts the whole scan before any result is stored or any automation
     * runs.
     */
    public void handlePageExtractions(Long currentPageId, AbstractPage page, Space space,
                                      ExtractionEntity[] enabledExtractions, String origin,
                                      boolean isAutomatedAction) {
        try {
            // Older versions skip the external API, so rescanning history uses the regular
            // expressions alone.
            List<String> externalAPIDetections = page.isLatestVersion() ?
                    getDetectionsFromAPI(page, currentPageId) : new ArrayList<>();
            Map<String, Set<ExtractionEntity>> extractionMap = getExtractionsFromPage(page, enabledExtractions, externalAPIDetections);
            List<ExtractionResult> extractionResults = createExtractionResults(currentPageId, page, space, extractionMap, origin);
            handleAutomationRules(extractionResults, page, space, isAutomatedAction);
        } catch (ExternalAPINotConfiguredException | ExternalAPIResponseException | GeneralSecurityException |
                 SAXException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns an empty list when no configuration exists or it is disabled. Otherwise it sends the
     * page's plain text and metadata, and returns the detected strings from the response
     * unchanged.
     */
    private List<String> getDetectionsFromAPI(AbstractPage page, Long currentPageId) throws ExternalAPINotConfiguredException, ExternalAPIResponseException, GeneralSecurityException, IOException, SAXException {
        ExternalAPIConfigJson configJson = externalAPIService.getAuthConfig();
        if (configJson != null && configJson.isEnabled()) {
            // Tags are stripped so the API sees the same plain text that getExtractionsFromPage
            // matches against.
            String body = HTMLSearchableTextUtil.stripTags(page.getBodyContent().getContent().getBodyAsString());
            // The global base URL is prefixed to the page's relative path to give the API an
            // absolute link.
            String pageUrl = settingsManager.getGlobalSettings().getBaseUrl() + page.getUrlPath();
            
            ExternalAPIRequest externalAPIRequest = new ExternalAPIRequest(
                    currentPageId.toString(),
                    page.getTitle(),
                    pageUrl,
                    body,
                    page.getCreator(),
                    page.getLastModifier(),
                    page.getVersion(),
                    page.isLatestVersion(),
                    page.getLastModificationDate().getTime());
            
            ExternalAPIResponse externalAPIResponse = externalAPIService.runExternalAPIRequest(externalAPIRequest);
            return externalAPIResponse.getDetectedText();
        }
        return new ArrayList<>();
    }

    /**
     * Only extractions whose ENABLED column is true are returned; disabled ones are never matched.
     */
    public ExtractionEntity[] getEnabledExtractions() {
        return activeObjects.find(ExtractionEntity.class, "ENABLED = ?", true);
    }
    
    /**
     * Both maintenance methods simply delegate and return the count the maintenance service
     * reports.
     */
    public int performExtractionResultMaintenance() {
        return extractionResultMaintenanceService.performMaintenance();
    }
    
    public int getInvalidExtractionResultsSize() {
        return extractionResultMaintenanceService.getInvalidEntriesSize();
    }

    /**
     * Builds a map from each matched text, still untrimmed, to the set of extractions that found
     * it. Example: body "ref 1234, ref 1234" with one extraction E using \d{4} gives {"1234":
     * {E}}, because a repeated match only re-adds E to the same set. Two extractions matching the
     * same text share one key.
     */
    private Map<String, Set<ExtractionEntity>> getExtractionsFromPage(AbstractPage page,
                                                                      ExtractionEntity[] enabledExtractions,
                                                                      List<String> externalAPIDetections) throws SAXException {
        String body = HTMLSearchableTextUtil.stripTags(page.getBodyContent().getContent().getBodyAsString());
        Map<String, Set<ExtractionEntity>> extractions = new HashMap<>();
        for (ExtractionEntity extractionEntity : enabledExtractions) {
            // Each extraction is tried on its own, so an invalid pattern is logged and skipped
            // while the remaining extractions still run.
            try {
                Pattern p = Pattern.compile(extractionEntity.getRegEx());
                Matcher m = p.matcher(body);
                while (m.find()) {
                    MatchResult matchResult = m.toMatchResult();
                    extractions.computeIfAbsent(matchResult.group(), k -> new HashSet<>());
                    extractions.get(matchResult.group()).add(extractionEntity);
                }
            } catch (Exception e) {
                log.error("Error Processing RegEx for Extraction: {} / {} ", extractionEntity.getName(), e.getMessage());
            }
        }
        // External detections are credited to the system-defined extraction named "External
        // Detection". The first row found is used for every detected text.
        ExtractionEntity[] externalEntity = activeObjects.find(ExtractionEntity.class,
                Query.select().where("NAME = ? AND SYS_DEFINED = ?", "External Detection", true));
        // A text found both by a regex and by the API ends up under one key with both extractions
        // in its set.
        for (String externalDetection : externalAPIDetections) {
            extractions.computeIfAbsent(externalDetection, k -> new HashSet<>());
            extractions.get(externalDetection).add(externalEntity[0]);
        }
        return extractions;
    }

    /**
     * Skips any result that already exists for the same extraction, page, version, space and
     * trimmed text. Rescanning a version therefore creates nothing and triggers no automation
     * again. ACTIVE is true only when the scanned version is the latest. A text that a whitelist
     * rule for this space and page names is stored WHITELISTED.
     */
    private List<ExtractionResult> createExtractionResults(long currentPageId, AbstractPage page, Space space,
                                                           Map<String, Set<ExtractionEntity>> extractions,
                                                           String origin) {
        // A null map yields no results, so no automation runs.
        if (extractions == null) {
            // Return an empty list when extractions are null
            return new ArrayList<>();
        }
        List<ExtractionResult> extractionResults = new ArrayList<>();
        // Whitelist texts are compared by exact, case-sensitive equality with the trimmed match.
        Set<String> whitelisted = whitelistService.getApplicableRules(space.getId(), currentPageId).stream()
                .map(WhitelistEntity::getText).collect(Collectors.toSet());
        for (Map.Entry<String, Set<ExtractionEntity>> entry : extractions.entrySet()) {
            String matchedString = entry.getKey();
            for (ExtractionEntity extraction : entry.getValue()) {
                // Trimming happens before the duplicate count, so the count and the stored text
                // agree. Example: keys "1234" and " 1234 " both become "1234". The second sees the
                // row just created for the first, counts 1, and is skipped.
                matchedString = matchedString.trim();
                int extractionCount = activeObjects.count(ExtractionResult.class,
                        "EXTRACTION_ENTITY_ID = ? AND PAGE_ID = ? AND PAGE_VERSION = ? AND SPACE_ID = ? AND CAPTURED_TEXT = ?",
                        extraction.getID(), currentPageId, page.getVersion(), space.getId(), matchedString
                );
                // Texts that are empty after trimming, or longer than 255 characters, are never
                // stored or acted on.
                if (matchedString.length() > 0 && matchedString.length() <= 255 && extractionCount == 0) {
                    ExtractionResult extractionResult = activeObjects.create(ExtractionResult.class,
                            new DBParam("EXTRACTION_ENTITY_ID", extraction.getID()),
                            new DBParam("PAGE_ID", currentPageId),
                            new DBParam("PAGE_VERSION", page.getVersion()),
                            new DBParam("SPACE_ID", space.getId()),
                            new DBParam("CAPTURED_TEXT", matchedString),
                            new DBParam("DETECTION_DATE", new Date()),
                            new DBParam("ACTIVE", page.isLatestVersion()),
                            new DBParam("ORIGIN", origin),
                            new DBParam("STATUS", whitelisted.contains(matchedString) ? "WHITELISTED" : null)
                    );
                    // Only rows created in this call are returned, so automation never re-fires
                    // for results that already existed.
                    extractionResults.add(extractionResult);
                }

            }
        }
        return extractionResults;
    }

    /**
     * Every automation is checked against every new result. An automation with no scopes applies
     * in all spaces. Otherwise one scope whose space key equals the page's space key, ignoring
     * case, is enough. Example: scope "fin" matches a page in space "FIN".
     */
    private void handleAutomationRules(List<ExtractionResult> extractionResults, AbstractPage page, Space space,
                                       boolean isAutomatedAction) {
        AutomationEntity[] automationEntities = activeObjects.find(AutomationEntity.class);
        for (AutomationEntity automationEntity : automationEntities) {
            AutomationScopeEntity[] scopes = automationEntity.getAutomationScopeEntities();
            for (ExtractionResult extractionResult : extractionResults) {
                ExtractionEntity extraction = extractionResult.getExtractionEntity();
                if (scopes.length == 0) {
                    performAutomatedActions(automationEntity, extraction, page, space, extractionResult,
                            isAutomatedAction);
                } else if (Arrays.stream(scopes).anyMatch(scopeEntity ->
                        scopeEntity.getSpaceKey().equalsIgnoreCase(page.getSpaceKey()))) {
                    performAutomatedActions(automationEntity, extraction, page, space, extractionResult,
                            isAutomatedAction);
                }
            }
        }
    }

    /**
     * Returns true for every recognised action type even when the action does nothing, such as an
     * out-of-range level, a label that sanitises to empty, or a suppressed email. Only an unknown
     * type returns false.
     */
    private boolean performAction(AutomationActionEntity automationActionEntity, ExtractionResult extractionResult,
                               AbstractPage page, Space space, ConfluenceUser user, boolean isAutomatedAction) {
        switch (automationActionEntity.getType()) {
            case "classify":
                List<LevelJson> levels = classificationService.getLevels();
                Integer assignedLevel = automationActionEntity.getLevel();
                // The level is used as an index into the configured levels. A value equal to or
                // above the number of levels skips classification.
                if (assignedLevel < levels.size()) {
                    classificationService.performClassification(page.getId(),
                            user, automationActionEntity.getLevel(),
                            classificationService.getSpaceSettings(space.getKey()), levels,
                            classificationService.getSettings(),
                            isAutomatedAction);
                }
                break;
            case "redact":
                // Only this one result is redacted, by its ID.
                automationService.redactSelectedItems(true, user, Collections.singletonList(extractionResult.getID()));
                break;
            case "label":
                String labelText = automationActionEntity.getLabel();
                // Spaces become hyphens and every other character outside letters, digits,
                // underscore and hyphen is dropped. Example: "Top Secret!" becomes "Top-Secret".
                labelText = labelText.replaceAll(" ", "-");
                labelText = labelText.replaceAll("[^a-zA-Z0-9_-]", "");
                if (!labelText.isEmpty()) {
                    Label requestedLabel = new Label(labelText);
                    // An existing label is reused; a new one is created only when none exists.
                    Label label = labelManager.getLabel(requestedLabel);
                    if (label == null) {
                        label = labelManager.createLabel(requestedLabel);
                    }
                    labelManager.addLabel(pageManager.getPage(page.getId()), label);
                }
                break;
            case "email":
                log.debug("Adding email to queue. Extraction Result: {}, Recipient: {}",
                        extractionResult.getCapturedText(), automationActionEntity.getUser());
                // This counts stored results with the same text on the same page and space in any
                // version older than the latest one, from any extraction. A notification is queued
                // only when there are none. Example: text first seen in version 3, the latest,
                // counts 0 and is queued. If it was also stored for version 2, no email is sent.
                int previouslyCapturedNum = activeObjects.count(ExtractionResult.class,
                        "PAGE_ID = ? AND PAGE_VERSION < ? AND SPACE_ID = ? AND CAPTURED_TEXT = ?",
                        page.getId(),
                        page.getLatestVersion().getVersion(),
                        space.getId(),
                        extractionResult.getCapturedText());
                if (previouslyCapturedNum == 0) {
                    log.debug("This has not been captured before, adding to email queue");
                    // The notification is linked to the result entity itself and is only queued
                    // here; nothing is sent in this method.
                    activeObjects.create(ComplianceNotification.class,
                            new DBParam("CREATION_DATE", new Date()),
                            new DBParam("EXTRACTION_RESULT_ID", extractionResult),
                            new DBParam("RECIPIENT", automationActionEntity.getUser()));
                } else {
                    log.debug("This has been captured before, not adding to email queue");
                }
                break;
            default:
                log.debug("Compliance for Confluence - Automation - Unable to recognise action");
                return false;
        }
        return true;
    }

    /**
     * Reads the count, adds one and saves, so each call records a single execution.
     */
    private void incrementExecutionCount(AutomationEntity automationEntity) {
        automationEntity.setExecutions(automationEntity.getExecutions() + 1);
        automationEntity.save();
    }

    /**
     * Nothing happens when the execution user cannot be resolved by name. Actions run only when
     * the result's extraction is one the automation lists, or is the "External Detection"
     * extraction and detection is enabled for the automation.
     */
    private void performAutomatedActions(AutomationEntity automationEntity, ExtractionEntity extraction,
                                         AbstractPage page, Space space, ExtractionResult extractionResult,
                                         boolean isAutomatedAction) {
        try {
            ConfluenceUser user = userAccessor.getUserByName(automationEntity.getExecutionUser());
            if (user != null) {
                Set<Integer> extractionIds = Arrays.stream(automationEntity.getExtractionEntities())
                        .map(Entity::getID)
                        .collect(Collectors.toSet());
                boolean isActionExternalAPIDetection = automationEntity.getDetectionEnabled();
                
                if (isActionExternalAPIDetection) {
                    ExtractionEntity[] externalEntity = activeObjects.find(ExtractionEntity.class,
                            Query.select().where("NAME = ? AND SYS_DEFINED = ?", "External Detection", true));
                    extractionIds.add(externalEntity[0].getID());
                }
                // Results from extractions the automation does not list are ignored, even when the
                // scope matched.
                if (extractionIds.contains(extraction.getID())) {
                    boolean incrementExecution = false;
                    // The compound OR does not short-circuit, so every action runs whatever the
                    // earlier actions returned.
                    for (AutomationActionEntity action : automationEntity.getAutomationActionEntities()) {
                        incrementExecution |= performAction(action, extractionResult, page, space, user, isAutomatedAction);
                    }
                    // The execution count rises by one per result, not per action, and only when
                    // at least one action type was recognised.
                    if (incrementExecution) {
                        incrementExecutionCount(automationEntity);
                    }
                }
            }
        } catch (Exception e) {
            log.debug("There was an error performing an automated action");
            log.debug(e.getMessage());
        }
    }

    /**
     * Dependent rows are collected first: action instances and notifications for each result, the
     * results themselves, and the automation links. They are then deleted in one transaction,
     * referring rows before the rows they refer to, so no row is removed while another still
     * points at it. The extraction itself is deleted last.
     */
    public void deleteExtraction(ExtractionEntity extraction) {
        ExtractionResult[] extractionResults = activeObjects.find(ExtractionResult.class,
                Query.select().where("EXTRACTION_ENTITY_ID = ?", extraction.getID()));

        ActionInstance[] actionInstances = Arrays.stream(extractionResults)
                .flatMap(extractionResult -> Arrays.stream(activeObjects.find(ActionInstance.class,
                        Query.select().where("EXTRACTION_RESULT_ID = ?", extractionResult.getID())
                )))
                .toArray(ActionInstance[]::new);

        ComplianceNotification[] notifications = Arrays.stream(extractionResults)
                .flatMap(extractionResult -> Arrays.stream(activeObjects.find(ComplianceNotification.class,
                        Query.select().where("EXTRACTION_RESULT_ID = ?", extractionResult.getID())
                )))
                .toArray(ComplianceNotification[]::new);

        AutomationExtractionEntity[] automationExtractionEntities = activeObjects.find(AutomationExtractionEntity.class,
                Query.select().where("EXTRACTION_ENTITY_ID = ?", extraction.getID()));
        activeObjects.executeInTransaction(() -> {
            activeObjects.delete(actionInstances);
            activeObjects.delete(notifications);
            activeObjects.delete(extractionResults);
            activeObjects.delete(automationExtractionEntities);
            activeObjects.delete(extraction);
            return null;
        });
    }
}
