/*
 * Classifies Confluence pages against an ordered list of levels by storing the chosen level as a
 * JSON content property on the page and adding an entry to a second history property. It can also
 * replace the page's view and edit restrictions with those configured for that level.
 * performClassification is the entry point: it loads the page, reads the current classification,
 * and decides whether anything must change. It then calls setComplianceContentProperty,
 * setComplianceHistoryContentProperty and setRestriction in that order. Levels and global settings
 * come from the highest-ID SettingEntity rows in Active Objects, with hard-coded defaults when
 * none exist; per-space settings come from SpaceSettingsCache. A level is always addressed by its
 * index, and that index also picks the matching entry in the restriction lists.
 */
package co.uk.dralavan.compliance.service;

import co.uk.dralavan.compliance.cache.SpaceSettingsCache;
import co.uk.dralavan.compliance.entity.ClassificationLevel;
import co.uk.dralavan.compliance.entity.SettingEntity;
import co.uk.dralavan.compliance.impl.SortByPrimaryKey;
import co.uk.dralavan.compliance.json.level.LevelJson;
import co.uk.dralavan.compliance.json.level.LevelRestrictionJson;
import co.uk.dralavan.compliance.json.page.PageClassificationHistoryJson;
import co.uk.dralavan.compliance.json.page.PageClassificationIconJson;
import co.uk.dralavan.compliance.json.page.PageClassificationNameJson;
import co.uk.dralavan.compliance.json.page.PageClassificationTooltipJson;
import co.uk.dralavan.compliance.json.page.PageClassificationValueJson;
import co.uk.dralavan.compliance.json.settings.GlobalSettingsJson;
import co.uk.dralavan.compliance.json.settings.SpaceSettingsPropertyJson;
import co.uk.dralavan.compliance.utils.JsonUtils;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.validation.ValidationError;
import com.atlassian.confluence.api.model.validation.ValidationResult;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("classificationService")
public class ClassificationService {
    private static final Logger log = LoggerFactory.getLogger(ClassificationService.class);
    public static final String SPACE_CONTENT_KEY = "dataclassification";
    /**
     * Property key holding the page's current classification JSON; performClassification reads it
     * and setComplianceContentProperty deletes and recreates it.
     */
    public static final String PAGE_CONTENT_KEY = "classification";

    /**
     * Property key holding the page's classification history as a JSON array with the newest entry
     * first.
     */
    public static final String PAGE_HISTORY_CONTENT_KEY = "classificationhistory";

    /**
     * Nested execute calls from performClassification into the property setters run inside the
     * outer transaction, so the property writes and restriction writes share it.
     */
    @ComponentImport
    private final TransactionTemplate transactionTemplate;
    @ComponentImport
    private final GroupManager groupManager;
    @ComponentImport
    private final ContentPermissionManager contentPermissionManager;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final PermissionManager permissionManager;
    @ComponentImport
    private final PageManager pageManager;
    @ComponentImport
    private final ActiveObjects activeObjects;
    @ComponentImport
    private final ContentPropertyService contentPropertyService;
    @ComponentImport
    private final ContentService contentService;
    /**
     * Used here only to list a page's collaborators for the "pageCollaborator" restriction role.
     */
    private final NotificationService notificationService;
    /**
     * Source of per-space settings, reached only through getSpaceSettings.
     */
    private final SpaceSettingsCache spaceSettingsCache;

    @Inject
    public ClassificationService(
            TransactionTemplate transactionTemplate,
            GroupManager groupManager,
            ContentPermissionManager contentPermissionManager,
            UserAccessor userAccessor,
            PermissionManager permissionManager,
            PageManager pageManager,
            ActiveObjects activeObjects,
            ContentPropertyService contentPropertyService,
            ContentService contentService,
            NotificationService notificationService,
            SpaceSettingsCache spaceSettingsCache) {
        this.transactionTemplate = transactionTemplate;
        this.groupManager = groupManager;
        this.contentPermissionManager = contentPermissionManager;
        this.userAccessor = userAccessor;
        this.permissionManager = permissionManager;
        this.pageManager = pageManager;
        this.activeObjects = activeObjects;
        this.contentPropertyService = contentPropertyService;
        this.contentService = contentService;
        this.notificationService = notificationService;
        this.spaceSettingsCache = spaceSettingsCache;
    }

    /**
     * Builds the value stored under PAGE_CONTENT_KEY. The index must be valid for levels, or
     * List.get throws IndexOutOfBoundsException. The index is stored alongside the name so later
     * calls can compare levels by position rather than by text. For example, with the default
     * levels and index 1, the name is "Restricted" and the icon path is "/images/orange.png". The
     * tooltip reads "Classified as Restricted by <username> on <date>". The same locale-formatted
     * date string is used both in the tooltip and as the stored date.
     */
    public static PageClassificationValueJson getNewPageClassificationJson(
            String username,
            int index,
            List<LevelJson> levels) {
        LevelJson newLevel = levels.get(index);
        String newDate = (new Date()).toLocaleString();
        return new PageClassificationValueJson(
                new PageClassificationNameJson(newLevel.getName(), newLevel.getName(), index),
                new PageClassificationIconJson("/images/" + newLevel.getColour() + ".png"),
                new PageClassificationTooltipJson("Classified as " + newLevel.getName() + " by " + username + " on " + newDate),
                newDate);
    }

    /**
     * Builds one history entry holding the level name, the user, the level colour and the current
     * time. It uses the same index rule as getNewPageClassificationJson.
     */
    public static PageClassificationHistoryJson getNewPageClassificationHistoryJson(
            String username,
            int index,
            List<LevelJson> levels) {
        LevelJson newLevel = levels.get(index);
        Date newDate = new Date();
        return new PageClassificationHistoryJson(newLevel.getName(), username, newLevel.getColour(), newDate);
    }

    /*
    get levels - from the latest settings entity, or the default levels if there are none
     */
    public List<LevelJson> getLevels() {
        // The list position of each level is its classification index everywhere in this class,
        // including restriction lookups.
        List<LevelJson> levels = new ArrayList<>();
        // Loads every settings row. getSettings, by contrast, asks the database only for the
        // highest ID.
        SettingEntity[] settingEntities = activeObjects.find(SettingEntity.class);
        if (settingEntities.length > 0) {
            // Sorting by primary key puts the newest row last, so the last element is taken as the
            // current settings.
            Arrays.sort(settingEntities, new SortByPrimaryKey());
            SettingEntity settingEntity = settingEntities[settingEntities.length - 1];
            ClassificationLevel[] classificationLevels = settingEntity.getClassificationLevels();
            // Sorting the levels by primary key fixes their index order to creation order. Without
            // it, indexes stored on pages could point at different levels between calls.
            Arrays.sort(classificationLevels, new SortByPrimaryKey());
            for (ClassificationLevel classificationLevel: classificationLevels) {
                levels.add(new LevelJson(classificationLevel.getName(), "", classificationLevel.getColour()));
            }
        } else {
            // Defaults used when no settings row exists: index 0 is "Highly Restricted" and index
            // 3 is "Public". The description field is always empty.
            levels.add(new LevelJson("Highly Restricted", "", "dark-red"));
            levels.add(new LevelJson("Restricted", "", "orange"));
            levels.add(new LevelJson("Internal", "", "blue"));
            levels.add(new LevelJson("Public", "", "green"));
        }
        return levels;
    }
    /*
    get space settings
     */
    public SpaceSettingsPropertyJson getSpaceSettings(String spaceKey) {
        // performClassification and setRestriction treat a null result as "no space settings
        // created yet".
        return spaceSettingsCache.get(spaceKey);
    }

    /**
     * Replaces the page's classification property by deleting any existing one and then creating a
     * fresh one. It returns false only when the content lookup returns null. When the content is
     * found it returns true, even if create validation failed and the errors were only logged. The
     * isAutomatedAction flag is accepted but not read in this method.
     */
    private boolean setComplianceContentProperty(long contentId, int level, String username, List<LevelJson> levelJsons, boolean isAutomatedAction) {
        return transactionTemplate.execute(() -> {
            final String contentPropertyFormattedString = "{} - Set Content Property. Time taken: {}ms";
            long startTime = System.currentTimeMillis();
            // The property and content APIs take a ContentId, so the numeric page id is converted
            // through its string form.
            ContentId pageContentId = ContentId.valueOf(String.valueOf(contentId));
            JsonContentProperty existingLevel = contentPropertyService.find()
                    .withContentId(pageContentId)
                    .withPropertyKey(PAGE_CONTENT_KEY)
                    .fetchOneOrNull();
            // The old property is removed before creating the new one, because a create for a key
            // that already exists on the page would not replace it. A failed or invalid delete is
            // only logged, and the create is still attempted.
            if (existingLevel != null) {
                try {
                    ValidationResult validationResult =
                            contentPropertyService.validator().validateDelete(existingLevel);
                    if (validationResult.isValid()) {
                        contentPropertyService.delete(existingLevel);
                    } else {
                        log.error("Compliance Error: Existing Level Deletion Invalid During Set Compliance CP");
                    }
                } catch (ServiceException e) {
                    log.error("Compliance Error: Service Exception During Set Compliance CP");
                }
            }
            Content content = contentService.find().withId(pageContentId).fetchOneOrNull();
            if (content != null) {
                PageClassificationValueJson newPageClassificationJson =
                        getNewPageClassificationJson(username, level, levelJsons);
                // Null if marshalling failed; it is then wrapped as-is into the JsonString.
                String newPageClassificationString = getPageClassificationString(newPageClassificationJson);
                // Put String into JsonString
                JsonContentProperty.ContentPropertyBuilder property =
                        JsonContentProperty.builder().content(content).key(PAGE_CONTENT_KEY).value(new JsonString(newPageClassificationString));
                // The builder is built twice, once for validation and once for the actual create,
                // so both calls see identical values.
                ValidationResult validationResult = contentPropertyService.validator().validateCreate(property.build());
                // On failure each validation error message is logged, but the method still reports
                // true below.
                if (validationResult.isSuccessful()) {
                    contentPropertyService.create(property.build());
                } else {
                    log.error("Compliance for Confluence - Error Creating New Content Property");
                    for (ValidationError error : validationResult.getErrors()) {
                        log.error(error.getMessage().toString());
                    }
                }
                log.debug(contentPropertyFormattedString, contentId, System.currentTimeMillis() - startTime);
                return true;
            }
            log.debug(contentPropertyFormattedString, contentId, System.currentTimeMillis() - startTime);
            return false;
        });
    }

    /**
     * Adds a new entry at the front of the page's history array. The level list is reloaded
     * through getLevels rather than taken from the caller. It returns true whenever a history
     * property already existed, even if parsing it failed. When no history exists, it creates a
     * one-element array only if the page content is found; otherwise it returns false.
     */
    private boolean setComplianceHistoryContentProperty(long contentId, int level, String username) {
        return transactionTemplate.execute(() -> {
            long startTime = System.currentTimeMillis();
            final String historyFormattedString = "{} - Set History Content Property. Time taken: {}ms";
            List<LevelJson> levels = getLevels();
            ContentId pageContentId = ContentId.valueOf(String.valueOf(contentId));
            JsonContentProperty existingHistory = contentPropertyService.find()
                    .withContentId(pageContentId)
                    .withPropertyKey(PAGE_HISTORY_CONTENT_KEY)
                    .fetchOneOrNull();
            // Fetched before branching because both the update and create paths need the content
            // to build the property.
            Content content = contentService.find().withId(pageContentId).fetchOneOrNull();
            PageClassificationHistoryJson newPageClassificationJson =
                    getNewPageClassificationHistoryJson(username, level, levels);
            String newPageClassificationHistoryString = getPageClassificationHistoryString(newPageClassificationJson);
            if (existingHistory != null) {
                  /*
                    In here we have a history entry already.
                    Take it, manipulate it into a list of pageclassificationhistoryjsons,
                    add the new one to it,
                    then set the existing History node.
                  */
                ObjectMapper mapper = new ObjectMapper();
                try {
                    // The stored value is a JSON array string of history entries. A parse failure
                    // lands in the IOException handler and leaves the property unchanged.
                    PageClassificationHistoryJson[] pageClassificationHistoryJsons =
                            mapper.readValue(existingHistory.getValue().getValue(), PageClassificationHistoryJson[].class);
                    ArrayList<PageClassificationHistoryJson> historyList = new ArrayList<>(
                            Arrays.asList(pageClassificationHistoryJsons));
                    // Inserting at index 0 keeps the newest classification first.
                    historyList.add(0, newPageClassificationJson);
                    StringBuilder stringBuilder = new StringBuilder();
                    for (PageClassificationHistoryJson pageClassificationHistoryJson:historyList) {
                        // Each entry is re-marshalled and followed by a comma. For example, stored
                        // "[A,B]" plus new N gives "N,A,B,", which the next step trims to "N,A,B"
                        // before it is wrapped as "[N,A,B]".
                        stringBuilder.append(getPageClassificationHistoryString(pageClassificationHistoryJson)).append(",");
                    }
                    // Safe because historyList always contains at least the new entry, so at least
                    // one trailing comma exists to remove.
                    stringBuilder.setLength(stringBuilder.length() - 1);
                    JsonContentProperty.ContentPropertyBuilder property =
                            JsonContentProperty.builder().content(content).key(PAGE_HISTORY_CONTENT_KEY).value(new JsonString("[" +
                                    stringBuilder.toString() + "]"));
                    if (existingHistory == null) {
                        contentPropertyService.create(property.build());
                    } else {
                        // Content-property updates carry the next version number. An existing
                        // version 3 is therefore written as 4.
                        Version currentVersion = existingHistory.getVersion();
                        contentPropertyService.update(property.version(
                                Version.builder().number(currentVersion.getNumber() + 1).build()).build());
                    }
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
                log.debug(historyFormattedString, contentId, System.currentTimeMillis() - startTime);
                return true;
            } else {
                if (content != null) {
                    JsonContentProperty property =
                            JsonContentProperty.builder().content(content).key(PAGE_HISTORY_CONTENT_KEY)
                                    .value(new JsonString("[" + newPageClassificationHistoryString + "]")).build();
                    contentPropertyService.create(property);
                    log.debug(historyFormattedString, contentId, System.currentTimeMillis() - startTime);
                    return true;
                }
                log.debug(historyFormattedString, contentId, System.currentTimeMillis() - startTime);
                return false;
            }
        });
    }
    /**
     * Returns null instead of throwing when marshalling fails. Callers pass that null straight
     * into the property value.
     */
    private String getPageClassificationString(PageClassificationValueJson json) {
        try {
            return JsonUtils.marshal(json);
        } catch (IOException e) {
            log.error("Compliance for Confluence - Error Marshalling Page Classification String" +
                    e.getMessage());
            return null;
        }
    }
    /**
     * Same contract as getPageClassificationString, for history entries.
     */
    private String getPageClassificationHistoryString(PageClassificationHistoryJson json) {
        try {
            return JsonUtils.marshal(json);
        } catch (IOException e) {
            log.error("Compliance for Confluence - Error Marshalling Page Classification History String" +
                    e.getMessage());
            return null;
        }
    }

    /**
     * Reports whether the page's current edit restrictions exactly match the configured users and
     * groups for one level. Only the "Edit" permission set is compared, so view restrictions and
     * configured roles do not affect the result. Page-side group and user names are lower-cased,
     * while configured names are compared exactly as given. A page with no content permissions, or
     * with no Edit set, counts as inconsistent, so restrictions are re-applied.
     */
    private boolean isConsistent(LevelRestrictionJson levelRestrictionJson, Page page) {
        Set<String> setGroupPermission = new HashSet<>(levelRestrictionJson.getGroups());
        Set<String> setUserPermission = new HashSet<>(levelRestrictionJson.getUsers());
        Set<String> actualGroupPermission = new HashSet<>();
        Set<String> actualUserPermission = new HashSet<>();
        if (page.hasContentPermissions()) {
            ContentPermissionSet contentPermissions = page.getContentPermissionSet("Edit");
            if (contentPermissions != null) {
                for (ContentPermission cp : contentPermissions) {
                    if (cp.isGroupPermission()) {
                        actualGroupPermission.add(cp.getGroupName().toLowerCase());
                    } else if (cp.isUserPermission()) {
                        actualUserPermission.add(cp.getUserSubject().getLowerName());
                    }
                }
                // Set equality means an extra or missing name on either side makes the check fail.
                // Order and duplicates are ignored.
                return (setGroupPermission.equals(actualGroupPermission)) &&
                        (setUserPermission.equals(actualUserPermission));
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * Runs the whole classification in one transaction and returns whether it succeeded. Early
     * true returns mean "nothing to do": the space has classification disabled, or the page
     * already has this level with consistent edit restrictions. Any exception inside the try block
     * is logged at debug level and turns into false. A missing page also returns false. The level
     * must index into levels, because the property writers look it up there.
     */
    public boolean performClassification(
            long pageId,
            ConfluenceUser user,
            int level,
            SpaceSettingsPropertyJson spaceSettings,
            List<LevelJson> levels,
            GlobalSettingsJson settings,
            boolean isAutomatedAction) {

        return transactionTemplate.execute(() -> {
            Page page = pageManager.getPage(pageId);
            if (page != null) {
                log.debug("{} - Page is not null", pageId);
                // First of all, is the classification actually enabled?
                if (spaceSettings != null && !spaceSettings.isEnabled()) {
                    log.debug("Classification is not enabled, not doing anything");
                    return true;
                }
                ContentId pageContentId = ContentId.valueOf(String.valueOf(pageId));
                JsonContentProperty existingLevel = contentPropertyService.find()
                        .withContentId(pageContentId)
                        .withPropertyKey(PAGE_CONTENT_KEY)
                        .fetchOneOrNull();
                PageClassificationValueJson pageClassificationValueJson;
                ObjectMapper mapper = new ObjectMapper();
                boolean setClassification;
                try {
                    pageClassificationValueJson = null;
                    if (existingLevel != null) {
                        log.debug("{} - There is an existing level", pageId);
                        // The parsed value supplies the previous level index used by the
                        // same-level check and the history decision below.
                        pageClassificationValueJson =
                                mapper.readValue(existingLevel.getValue().getValue(), PageClassificationValueJson.class);
                    }
                    // Boolean.TRUE.equals maps null settings values to false.
                    boolean restrictGloballyControlled = Boolean.TRUE.equals(settings.getRestrictGloballyControlled());
                    boolean restrictionsEnabledGlobally = Boolean.TRUE.equals(settings.getRestrict());

                    // && binds tighter than ||, so this reads as (not globally controlled and no
                    // space settings) or no existing level. For example, a page's first
                    // classification always takes this branch, whatever the restriction settings
                    // are.
                    if (!restrictGloballyControlled && spaceSettings == null || existingLevel == null) {
                        log.debug("{} - Space settings haven't been created yet, or there's no existing level. Setting the classification property", pageId);
                        setClassification = setComplianceContentProperty(pageId, level, user.getName(), levels, isAutomatedAction);
                    } else { // either restrict globally controlled is enabled, or space levels aren't null
                        // Globally controlled restrictions come from the global settings;
                        // otherwise the space's per-level list is used. In this branch, a
                        // non-global path implies spaceSettings is non-null, because the branch
                        // above caught the null case.
                        List<LevelRestrictionJson> restrictions = restrictGloballyControlled ? settings.getRestrictions() : spaceSettings.getLevelRestrictions();
                        // A level with no restriction entry, such as level 3 when only 3 entries
                        // exist, is classified without a consistency check.
                        if (restrictions == null || restrictions.isEmpty() || level >= restrictions.size()) {
                            log.debug("Auto Restrict values are empty, just set classification property");
                            setClassification = setComplianceContentProperty(pageId, level, user.getName(), levels, isAutomatedAction);
                        } else {
                            LevelRestrictionJson currentRestriction = restrictions.get(level);
                            // existingLevel is non-null in this branch, so the parsed previous
                            // value is available. Re-classifying at the same level is skipped only
                            // when the page's edit restrictions still match the configuration.
                            if ((pageClassificationValueJson.getName().index == level) && isConsistent(currentRestriction, page)) {
                                log.debug("Attempting to classify as the same level and restrictions haven't changed, not doing anything.");
                                return true;
                            }
                            log.debug("Restrictions check completed, we need to set classification property. Attempting to set now.");
                            setClassification = setComplianceContentProperty(pageId, level, user.getName(), levels, isAutomatedAction);
                        }
                    }

                    if (setClassification) {
                        // History is written only for a first classification or an actual level
                        // change. Repeated classification at the same level does not add entries.
                        if ((existingLevel == null || (pageClassificationValueJson.getName().index != level))) {
                            log.debug("Classification property set, attempting to set history property");
                            setComplianceHistoryContentProperty(pageId, level, user.getName());
                        }

                        // This mirrors the choice made in setRestriction. setRestriction re-reads
                        // the settings itself and, for space control, also requires the space to
                        // be enabled.
                        if ((restrictGloballyControlled && restrictionsEnabledGlobally) || (!restrictGloballyControlled
                                && spaceSettings != null && spaceSettings.isRestricted())) {
                            log.debug("Attempting to set restrictions.");
                            int restrictionStatus = setRestriction(pageId, user, level);
                            // 200 means restrictions were written and 201 means no entry applied.
                            // 403 or 400 make the whole classification report false, although the
                            // properties written above stay in this transaction.
                            return restrictionStatus == 200 || restrictionStatus == 201;
                        }
                        log.debug("Returning true, no restriction to apply.");
                        return true;
                    } else {
                        log.debug("Failed to set classification property.");
                        return false;
                    }
                } catch (Exception e) {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    log.debug("Caught exception:");
                    log.debug(sw.toString());
                    log.debug("Failed, for some reason");
                    return false;
                }
            }  else {
                log.debug("Page is null - malformed request, cannot classify page");
                return false;
            }
        });
    }

    /*
    get settings - from the latest settings entity, or the defaults if there are none
    */
    public GlobalSettingsJson getSettings() {
        // Sorting by ID descending with limit 1 returns only the newest settings row.
        SettingEntity[] settings = activeObjects.find(SettingEntity.class, Query.select().order("ID DESC").limit(1));
        if (settings.length > 0) {
            ObjectMapper objectMapper = new ObjectMapper();
            GlobalSettingsJson globalSettingsJson = new GlobalSettingsJson();
            // Each nullable column falls back to a fixed default. A row with a null preface yields
            // "Data Classification: ", while having no row at all yields an empty preface.
            globalSettingsJson.setPreface(settings[0].getMacroPreface() != null ? settings[0].getMacroPreface() : "Data Classification: ");
            globalSettingsJson.setManageDefaultLevelGlobally(settings[0].getManageDefaultLevelGlobally() != null ? settings[0].getManageDefaultLevelGlobally() : false);
            globalSettingsJson.setGlobalDefaultLevel(settings[0].getGlobalDefaultLevel() != null ? settings[0].getGlobalDefaultLevel() : -1);
            globalSettingsJson.setForce(settings[0].getForce() != null ? settings[0].getForce() : false);
            globalSettingsJson.setInherit(settings[0].getInherit() != null ? settings[0].getInherit() : false);
            globalSettingsJson.setPrintOnly(settings[0].getPrintOnly() != null ? settings[0].getPrintOnly() : true);
            globalSettingsJson.setSize(settings[0].getMacroSize() != null ? settings[0].getMacroSize() : "medium");
            globalSettingsJson.setSpaceData(settings[0].getSpaceData() != null ? settings[0].getSpaceData() : true);
            globalSettingsJson.setSpaceLevel(settings[0].getSpaceLevel() != null ? settings[0].getSpaceLevel() : true);
            globalSettingsJson.setDataByline(settings[0].getDataByline() != null ? settings[0].getDataByline() : true);
            globalSettingsJson.setForceGloballyControlled(settings[0].getGloballyControlledForce() != null ? settings[0].getGloballyControlledForce() : false);
            globalSettingsJson.setRestrict(settings[0].getRestrict() != null ? settings[0].getRestrict() : false);
            globalSettingsJson.setRestrictGloballyControlled(settings[0].getRestrictGloballyControlled() != null ? settings[0].getRestrictGloballyControlled() : false);
            globalSettingsJson.setClassificationGloballyControlled(settings[0].getClassiGloballyControlled() != null ? settings[0].getClassiGloballyControlled() : false);

            globalSettingsJson.setClassificationEnabled(settings[0].isClassificationEnabled() != null ? settings[0].isClassificationEnabled() : true);
            globalSettingsJson.setClassificationEnabledForNewSpaces(settings[0].isClassiEnabledForNewSpaces() != null ? settings[0].isClassiEnabledForNewSpaces() : true);
            // A null column counts as false here, so permission checks use SET_PERMISSIONS by
            // default.
            globalSettingsJson.setOnlyCheckEditPerms(settings[0].getOnlyCheckEditPerms() != null && settings[0].getOnlyCheckEditPerms());
            try {
                // Restrictions are stored as a JSON array of per-level entries, positioned by
                // level index. A parse failure is logged, and the restrictions are then not set on
                // the returned object.
                globalSettingsJson.setRestrictions(
                        settings[0].getRestrictions() != null ?
                                objectMapper.readValue(settings[0].getRestrictions(), new TypeReference<List<LevelRestrictionJson>>() {
                        }) :
                        null);
            } catch (IOException e) {
                log.error("Could not parse Restrictions");
                e.printStackTrace();
            }

            return globalSettingsJson;
        } else {
            // Defaults for when no settings row exists, passed positionally. Any change must
            // follow the constructor's parameter order exactly.
            return new GlobalSettingsJson("", "medium", true, false, -1, false, false, true, true, true, false, false, false, null, false, true, true, false);
        }
    }

    /**
     * Decides which restriction list applies to the page and applies it. It reloads the page,
     * space settings and global settings instead of using the values performClassification
     * received. It returns 201 when neither global nor space restriction control is active.
     */
    private int setRestriction(long pageId, ConfluenceUser user, int level) {
        long startTime = System.currentTimeMillis();
        Page page = pageManager.getPage(pageId);
        String spaceKey = page.getSpaceKey();
        SpaceSettingsPropertyJson spaceSettings = getSpaceSettings(spaceKey);
        GlobalSettingsJson globalSettings = this.getSettings();
        boolean restrictGloballyControlled = Boolean.TRUE.equals(globalSettings.getRestrictGloballyControlled());
        boolean isRestricted = Boolean.TRUE.equals(globalSettings.getRestrict());
        int restrictionStatus;
        if (restrictGloballyControlled && isRestricted) {
            restrictionStatus = applyRestriction(level, globalSettings.getRestrictions(), user, page, globalSettings);
        } else if (!restrictGloballyControlled && spaceSettings != null && spaceSettings.isEnabled() && spaceSettings.isRestricted()) {
            List<LevelRestrictionJson> levelRestrictions = spaceSettings.getLevelRestrictions();
            restrictionStatus = applyRestriction(level, levelRestrictions, user, page, globalSettings);
        } else {
            restrictionStatus = 201;
        }
        log.debug("{} - Set Restrictions. Time taken: {}.ms ", pageId, (System.currentTimeMillis() - startTime));
        return restrictionStatus;
    }

    /**
     * Keeps only permissions whose type string equals permissionType exactly, such as "View" or
     * "Edit".
     */
    private Set<ContentPermission> filterPermissionByType(Set<ContentPermission> permissions, String permissionType) {
        return permissions.stream()
                .filter(permission -> permission.getType().equals(permissionType))
                .collect(Collectors.toSet());
    }

    /**
     * Returns 201 when there is no restriction list or the level has no entry in it, 403 when the user lacks Edit or Set
     * Permissions (chosen by onlyCheckEditPerms), 400 for a null page and 200 after writing. Any
     * view and edit restrictions on the page are replaced, not merged.
     */
    private int applyRestriction(int level, List<LevelRestrictionJson> levelRestrictions, ConfluenceUser user, Page page, GlobalSettingsJson globalSettings) {
        // A missing list, an index past its end, or a null entry all mean the level has no
        // restrictions to apply.
        if (levelRestrictions != null && level < levelRestrictions.size() && levelRestrictions.get(level) != null) {
            // Null users, groups or roles lists are replaced with empty lists, so the checks below
            // can treat them uniformly.
            List<String> users = levelRestrictions.get(level).getUsers() != null ? levelRestrictions.get(level).getUsers() : new ArrayList<>();
            List<String> groups = levelRestrictions.get(level).getGroups() != null ? levelRestrictions.get(level).getGroups() : new ArrayList<>();
            List<String> roles = levelRestrictions.get(level).getRoles() != null ? levelRestrictions.get(level).getRoles() : new ArrayList<>();
            boolean hasPermission = false;
            if (Boolean.TRUE.equals(globalSettings.getOnlyCheckEditPerms())) {
                hasPermission = permissionManager.hasPermission(user, Permission.EDIT, page);
            } else {
                hasPermission = permissionManager.hasPermission(user, Permission.SET_PERMISSIONS, page);
            }
            if (page == null) {
                return 400;
            } else if (!hasPermission) {
                return 403;
            } else {
                // When no users, groups or roles are configured, empty View and Edit sets are
                // written, which removes every existing restriction on the page.
                if (users.size() == 0 && groups.size() == 0 && roles.size() == 0) {
                    HashMap<String, Collection<ContentPermission>> emptyHashMap = new HashMap<>();
                    emptyHashMap.put(ContentPermission.VIEW_PERMISSION, new HashSet<>());
                    emptyHashMap.put(ContentPermission.EDIT_PERMISSION, new HashSet<>());
                    contentPermissionManager.setContentPermissions(emptyHashMap, page);
                } else {
                    HashMap<String, Collection<ContentPermission>> hashMap = new HashMap<>();
                    hashMap.put(ContentPermission.VIEW_PERMISSION, new HashSet<>());
                    hashMap.put(ContentPermission.EDIT_PERMISSION, new HashSet<>());

                    for (String username : users) {
                        // Unknown or deactivated usernames are skipped silently rather than
                        // failing the whole restriction.
                        if (userAccessor.exists(username) && !userAccessor.isDeactivated(username)) {
                            hashMap.get(ContentPermission.VIEW_PERMISSION).add(ContentPermission.createUserPermission(ContentPermission.VIEW_PERMISSION, userAccessor.getUserByName(username)));
                            hashMap.get(ContentPermission.EDIT_PERMISSION).add(ContentPermission.createUserPermission(ContentPermission.EDIT_PERMISSION, userAccessor.getUserByName(username)));
                        }
                    }

                    // If the person making the whole restriction isn't in the set of global user
                    // Then we have to at this point add the current user to the list of user
                    // That way they don't get completely locked out of the page.
                    if (!(user == null || user.getName() == null) && !users.contains(user.getName())) {
                        // The acting user is matched by exact name against the configured list. If
                        // absent, they get both view and edit so they keep access to the page they
                        // just classified.
                        hashMap.get(ContentPermission.VIEW_PERMISSION).add(ContentPermission.createUserPermission(ContentPermission.VIEW_PERMISSION, userAccessor.getUserByName(user.getName())));
                        hashMap.get(ContentPermission.EDIT_PERMISSION).add(ContentPermission.createUserPermission(ContentPermission.EDIT_PERMISSION, userAccessor.getUserByName(user.getName())));
                    }

                    // We have to at this point now add all the groups to the permissions set
                    for (String groupName : groups) {
                        try {
                            // Groups that do not exist are skipped. An EntityException from the
                            // lookup is logged, and the remaining groups are still processed.
                            Group group = groupManager.getGroup(groupName);
                            if (group != null) {
                                hashMap.get(ContentPermission.VIEW_PERMISSION).add(ContentPermission.createGroupPermission(ContentPermission.VIEW_PERMISSION, groupName));
                                hashMap.get(ContentPermission.EDIT_PERMISSION).add(ContentPermission.createGroupPermission(ContentPermission.EDIT_PERMISSION, groupName));
                            }
                        } catch (EntityException e) {
                            log.error("Encountered exception: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    // Role permissions are resolved to concrete users and groups and then split by
                    // type, so each lands in the matching map entry.
                    Set<ContentPermission> rolePermissions = getPermissionsForRoles(roles, page);
                    Set<ContentPermission> roleViewPermissions = filterPermissionByType(rolePermissions, "View");
                    Set<ContentPermission> roleEditPermissions = filterPermissionByType(rolePermissions, "Edit");

                    hashMap.get(ContentPermission.VIEW_PERMISSION).addAll(roleViewPermissions);
                    hashMap.get(ContentPermission.EDIT_PERMISSION).addAll(roleEditPermissions);

                    // A single call writes both the View and Edit maps, replacing whatever
                    // restrictions the page had.
                    contentPermissionManager.setContentPermissions(hashMap, page);
                }
                return 200;
            }
        } else {
            return 201;
        }
    }
    /**
     * Streams the space permissions whose type is "SETSPACEPERMISSIONS". These are the holders
     * used for the "spaceAdmin" role.
     */
    private Stream<SpacePermission> getSpaceAdminPermissionsStream(Page page) {
        return page.getSpace().getPermissions().stream()
                .filter(permission -> permission.getType().equals("SETSPACEPERMISSIONS"));
    }

    /**
     * Turns one space permission into Edit and View content permissions for the same group or
     * user. A permission that is neither a group nor a user permission yields an empty set.
     */
    private Set<ContentPermission> generateContentPermissionsFromSpacePermission(SpacePermission permission) {
        if (permission.isGroupPermission()) {
            return new HashSet<>(Arrays.asList(
                    ContentPermission.createGroupPermission("Edit", permission.getGroup()),
                    ContentPermission.createGroupPermission("View", permission.getGroup())
            ));
        } else if (permission.isUserPermission()) {
            return new HashSet<>(Arrays.asList(
                    ContentPermission.createUserPermission("Edit", Objects.requireNonNull(permission.getUserSubject())),
                    ContentPermission.createUserPermission("View", permission.getUserSubject())
            ));
        }
        return new HashSet<>();
    }

    /**
     * Resolves role names into content permissions on the given page. "pageCreator" grants the
     * creator, "pageCollaborator" grants each collaborator from notificationService, and
     * "spaceAdmin" grants holders of the space permission. Unrecognised role strings add nothing.
     * Every granted principal receives both View and Edit.
     */
    public Set<ContentPermission> getPermissionsForRoles(List<String> roles, Page page) {
        Set<ContentPermission> permissions = new HashSet<>();
        for (String role : roles) {
            switch (role) {
                case "pageCreator":
                    // Pages without a recorded creator contribute nothing for this role.
                    if (page.getCreator() != null) {
                        permissions.add(ContentPermission.createUserPermission("View", page.getCreator()));
                        permissions.add(ContentPermission.createUserPermission("Edit", page.getCreator()));
                    }
                    break;
                case "pageCollaborator":

                    // Each collaborator maps to an Edit and View pair. The reduce step merges
                    // those pairs into one set, and orElse gives an empty set when there are no
                    // collaborators.
                    Set<ContentPermission> collaboratorPermissions = notificationService.getPageCollaborators(page).stream()
                            .map(user -> new HashSet<>(Arrays.asList(
                                    ContentPermission.createUserPermission("Edit", user),
                                    ContentPermission.createUserPermission("View", user)
                            )))
                            .reduce((set1, set2) -> {
                                set1.addAll(set2);
                                return set1;
                            })
                            .orElse(new HashSet<>());
                    permissions.addAll(collaboratorPermissions);
                    break;
                case "spaceAdmin":
                    // Same merge pattern as for collaborators, applied to space permission
                    // holders. A space with none yields an empty set.
                    Set<ContentPermission> spaceAdminPermissions = getSpaceAdminPermissionsStream(page)
                            .map(this::generateContentPermissionsFromSpacePermission)
                            .reduce((set1, set2) -> {
                                set1.addAll(set2);
                                return set1;
                            })
                            .orElse(new HashSet<>());
                    permissions.addAll(spaceAdminPermissions);
                    break;
            }
        }
        return permissions;
    }

}
