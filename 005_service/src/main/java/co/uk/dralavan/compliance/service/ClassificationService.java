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
import co.uk.dralavan.compliance.json.settings.SpaceSettingsJson;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.api.model.Expansion;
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
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.json.JaxbJsonMarshaller;
import com.atlassian.plugins.rest.common.json.JsonMarshallingException;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;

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

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores each page's classification as a JSON content property, keeps a newest-first history of
 * level changes in a second property, and can replace a page's view and edit restrictions with
 * those configured for the chosen level.
 */
@Scanned
@Named("classificationService")
public class ClassificationService {
    private static final Logger log = LoggerFactory.getLogger(ClassificationService.class);
    /**
     * These property keys are the stored data's lookup keys; changing one leaves existing pages'
     * values unreachable under the new key.
     */
    public static final String SPACE_CONTENT_KEY = "dataclassification";
    public static final String PAGE_CONTENT_KEY = "classification";
    public static final String PAGE_HISTORY_CONTENT_KEY = "classificationhistory";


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
    private final JaxbJsonMarshaller jaxbJsonMarshaller;
    @ComponentImport
    private final ActiveObjects activeObjects;
    @ComponentImport
    private final ContentPropertyService contentPropertyService;
    @ComponentImport
    private final ContentService contentService;
    private final NotificationService notificationService;
    @ComponentImport
    private final EntityManagerProvider entityManagerProvider;
    private final SpaceSettingsCache spaceSettingsCache;


    @Inject
    public ClassificationService(TransactionTemplate transactionTemplate,
                                 GroupManager groupManager,
                                 ContentPermissionManager contentPermissionManager,
                                 UserAccessor userAccessor,
                                 PermissionManager permissionManager,
                                 PageManager pageManager,
                                 JaxbJsonMarshaller jaxbJsonMarshaller,
                                 ActiveObjects activeObjects,
                                 ContentPropertyService contentPropertyService,
                                 ContentService contentService,
                                 NotificationService notificationService,
                                 EntityManagerProvider entityManagerProvider,
                                 SpaceSettingsCache spaceSettingsCache) {
        this.transactionTemplate = transactionTemplate;
        this.groupManager = groupManager;
        this.contentPermissionManager = contentPermissionManager;
        this.userAccessor = userAccessor;
        this.permissionManager = permissionManager;
        this.pageManager = pageManager;
        this.jaxbJsonMarshaller = jaxbJsonMarshaller;
        this.activeObjects = activeObjects;
        this.contentPropertyService = contentPropertyService;
        this.contentService = contentService;
        this.notificationService = notificationService;
        this.entityManagerProvider = entityManagerProvider;
        this.spaceSettingsCache = spaceSettingsCache;

    }

    /**
     * The level is an index into levels, so a value outside 0 to levels.size()-1 throws
     * IndexOutOfBoundsException. The date text uses the JVM's default locale, and the same text
     * goes into both the tooltip and the value. The icon path is built from the colour, for
     * example "blue" gives "/images/blue.png".
     */
    public static PageClassificationValueJson getNewPageClassificationJson(String username, int level, List<LevelJson> levels) {
        LevelJson newLevel = levels.get(level);
        String newDate = (new Date()).toLocaleString();
        return new PageClassificationValueJson(
                new PageClassificationNameJson(newLevel.getName(), newLevel.getName(), level),
                new PageClassificationIconJson("/images/" + newLevel.getColour() + ".png"),
                new PageClassificationTooltipJson("Classified as " + newLevel.getName() + " by " + username + " on " + newDate),
                newDate);
    }

    /**
     * Unlike the value property, the history entry keeps the timestamp as a Date rather than
     * locale-formatted text.
     */
    public static PageClassificationHistoryJson getNewPageClassificationHistoryJson(String username, int level, List<LevelJson> levels) {
        LevelJson newLevel = levels.get(level);
        Date newDate = new Date();
        return new PageClassificationHistoryJson(newLevel.getName(), username, newLevel.getColour(), newDate);
    }

    /**
     * Only the newest settings row counts: after sorting by primary key, the last element is the
     * highest key. Its levels are also sorted by key, so a level's position in the returned list
     * is the index stored on pages. Without a settings row, four default levels are returned, with
     * index 0 "Highly Restricted" through index 3 "Public".
     */
    public List<LevelJson> getLevels() {
        List<LevelJson> levels = new ArrayList<>();
        SettingEntity[] settingEntities = activeObjects.find(SettingEntity.class);
        if (settingEntities.length > 0) {
            Arrays.sort(settingEntities, new SortByPrimaryKey());
            SettingEntity settingEntity = settingEntities[settingEntities.length - 1];
            ClassificationLevel[] classificationLevels = settingEntity.getClassificationLevels();
            Arrays.sort(classificationLevels, new SortByPrimaryKey());
            for (ClassificationLevel classificationLevel:classificationLevels) {
                levels.add(new LevelJson(classificationLevel.getName(),"",classificationLevel.getColour()));
            }
        } else {
            levels.add(new LevelJson("Highly Restricted", "", "dark-red"));
            levels.add(new LevelJson("Restricted", "", "orange"));
            levels.add(new LevelJson("Internal", "", "blue"));
            levels.add(new LevelJson("Public", "", "green"));
        }
        return levels;
    }

    public SpaceSettingsJson getSpaceSettings(String spaceKey) {
        return this.spaceSettingsCache.get(spaceKey);
    }

    /**
     * Returns the raw JSON text of the stored classification, or null when the page has none.
     */
    public String getComplianceLevel(long contentId) {
        JsonContentProperty existingLevel = contentPropertyService.find(new Expansion[0]).withContentId(ContentId.valueOf(String.valueOf(contentId))).withPropertyKey(PAGE_CONTENT_KEY).fetchOneOrNull();
        if (existingLevel != null) return existingLevel.getValue().getValue();
        return null;
    }

    /**
     * Replaces the page's classification inside one transaction by deleting any existing property
     * and then creating a new one. A failed or rejected delete is only logged, and the create is
     * still attempted. The result is true whenever the content exists, even if the create failed
     * validation; it is false only when the content is not found.
     */
    private boolean setComplianceContentProperty(long contentId, int level, String username, List<LevelJson> levelJsons, boolean isAutomatedAction) {
        return (boolean) this.transactionTemplate.execute(() -> {
            String contentPropertyFormattedString = "{} - Set Content Property. Time taken: {}ms";
            long startTime = System.currentTimeMillis();

            ContentId contentIdValue = ContentId.valueOf(String.valueOf(contentId));
            // Clearing the persistence context detaches every managed entity, so the lookups that
            // follow are not served from cached entities. Automated calls skip this step.
            if (!isAutomatedAction) entityManagerProvider.getEntityManager().clear();
            JsonContentProperty existingLevel = contentPropertyService
                    .find(new Expansion[0])
                    .withContentId(contentIdValue)
                    .withPropertyKey(PAGE_CONTENT_KEY)
                    .fetchOneOrNull();
            if (existingLevel != null) {
                try {
                    ValidationResult validationResult = contentPropertyService.validator().validateDelete(existingLevel);
                    if (validationResult.isValid()) {
                        contentPropertyService.delete(existingLevel);
                    } else {
                        log.error("Compliance Error: Existing Level Deletion Invalid During Set Compliance CP");
                    }
                } catch (ServiceException e) {
                    log.error("Compliance Error: Service Exception During Set Compliance CP");
                }
            }

            Content content =
                    contentService
                    .find(new Expansion[0])
                    .withId(contentIdValue)
                    .fetchOneOrNull();
            if (content != null) {
                PageClassificationValueJson newPageClassificationJson =
                        getNewPageClassificationJson(username, level, levelJsons);
                String newPageClassificationString = getPageClassificationString(newPageClassificationJson);
                JsonContentProperty.ContentPropertyBuilder property = JsonContentProperty.builder()
                        .content(content)
                        .key(PAGE_CONTENT_KEY)
                        .value(new JsonString(newPageClassificationString));
                ValidationResult validationResult =
                        contentPropertyService
                                .validator()
                                .validateCreate(property.build());
                if (validationResult.isSuccessful()) {
                    contentPropertyService
                            .create(property.build());
                } else {
                    log.error("Compliance for Confluence - Error Creating New Content Property");
                    for (ValidationError error: validationResult.getErrors()) {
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
     * History is stored as one JSON array, newest entry first. Existing entries are parsed and
     * re-marshalled one by one, so every stored entry must still read as
     * PageClassificationHistoryJson. A parse failure is logged and the method still returns true
     * without writing anything.
     */
    private boolean setComplianceHistoryContentProperty(long contentId, int level, String username) {
        return (boolean) this.transactionTemplate.execute(() -> {
            long startTime = System.currentTimeMillis();
            String historyFormattedString = "{} - Set History Content Property. Time taken: {}ms";
            List<LevelJson> levels = getLevels();

            ContentId contentIdValue = ContentId.valueOf(String.valueOf(contentId));
            JsonContentProperty existingHistory = contentPropertyService.find(new Expansion[0])
                    .withContentId(contentIdValue)
                    .withPropertyKey(PAGE_HISTORY_CONTENT_KEY)
                    .fetchOneOrNull();

            Content content =
                    contentService
                            .find(new Expansion[0])
                            .withId(contentIdValue)
                            .fetchOneOrNull();
            PageClassificationHistoryJson newPageClassificationJson = getNewPageClassificationHistoryJson(username, level, levels);
            String newPageClassificationHistoryString = getPageClassificationHistoryString(newPageClassificationJson);
            if (existingHistory != null) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    PageClassificationHistoryJson[] pageClassificationHistoryJsons = mapper.readValue(existingHistory.getValue().getValue(), PageClassificationHistoryJson[].class);
                    ArrayList<PageClassificationHistoryJson> updatedHistoryJsons = new ArrayList<PageClassificationHistoryJson>(Arrays.asList(pageClassificationHistoryJsons));
                    // Index 0 holds the latest change, so readers of the array see the most recent
                    // classification first.
                    updatedHistoryJsons.add(0, newPageClassificationJson);
                    StringBuilder stringBuilder = new StringBuilder();
                    for (PageClassificationHistoryJson pageClassificationHistoryJson:updatedHistoryJsons) {
                        stringBuilder.append(getPageClassificationHistoryString(pageClassificationHistoryJson)).append(",");
                    }
                    // Drops the trailing comma. The list always holds at least the new entry, so
                    // the builder is never empty at this point.
                    stringBuilder.setLength(stringBuilder.length() - 1);


                    JsonContentProperty.ContentPropertyBuilder property = JsonContentProperty.builder()
                            .content(content)
                            .key(PAGE_HISTORY_CONTENT_KEY)
                            .value(new JsonString("[" + stringBuilder.toString() + "]"));
                    if (existingHistory == null) {
                        contentPropertyService.create(property.build());
                    } else {
                        Version currentVersion = existingHistory.getVersion();
                        // The update carries the next version number, one above the stored
                        // property's version.
                        contentPropertyService.update(
                                property.version(
                                        Version
                                                .builder()
                                                .number(currentVersion.getNumber() + 1)
                                                .build()
                                ).build()
                        );
                    }
                } catch (IOException e) {
                    log.error(e.getMessage());
                }


                log.debug(historyFormattedString, contentId, System.currentTimeMillis() - startTime);
                return true;
            } else {
                if (content != null) {
                    JsonContentProperty property = JsonContentProperty.builder()
                            .content(content)
                            .key(PAGE_HISTORY_CONTENT_KEY)
                            .value(new JsonString("[" + newPageClassificationHistoryString + "]"))
                            .build();

                    contentPropertyService
                            .create(property);
                    log.debug(historyFormattedString, contentId, System.currentTimeMillis() - startTime);
                    return true;
                }
            }

            log.debug(historyFormattedString, contentId,  System.currentTimeMillis() - startTime);
            return false;
        });
    }

    /**
     * Returns null when marshalling fails; the error is only logged.
     */
    private String getPageClassificationString(PageClassificationValueJson json) {
        try {
            String marshal = this.jaxbJsonMarshaller.marshal(json);
            return marshal;
        } catch (JsonMarshallingException e) {
            log.error("Compliance for Confluence - Error Marshalling Page Classification String" + e.getMessage());
            return null;
        }
    }

    private String getPageClassificationHistoryString(PageClassificationHistoryJson json) {
        try {
            String marshal = this.jaxbJsonMarshaller.marshal(json);
            return marshal;
        } catch (JsonMarshallingException e) {
            log.error("Compliance for Confluence - Error Marshalling Page Classification History String" + e.getMessage());
            return null;
        }
    }

    /**
     * Consistent means the page's edit restrictions name exactly the configured groups and users,
     * with no extras and none missing. Actual group and user names are lower-cased before
     * comparing, while the configured lists are compared as given. Roles are not compared. A page
     * with no content permissions, or with no edit set, is never consistent, so its restrictions
     * are reapplied.
     */
    private boolean isConsistent(LevelRestrictionJson levelRestrictionJson, Page page) {
        Set<String> setGroupPermission = new HashSet<>(levelRestrictionJson.getGroups());
        Set<String> setUserPermission = new HashSet<>(levelRestrictionJson.getusers());
        Set<String> actualGroupPermission = new HashSet<>();
        Set<String> actualUserPermission = new HashSet<>();

        if (page.hasContentPermissions()) {
            ContentPermissionSet contentPermissions = page.getContentPermissionSet(ContentPermission.EDIT_PERMISSION);
            if (contentPermissions != null) {
                for (ContentPermission cp : contentPermissions) {
                    if (cp.isGroupPermission()) {
                        actualGroupPermission.add(cp.getGroupName().toLowerCase());
                    } else if (cp.isUserPermission()) {
                        actualUserPermission.add(cp.getUserSubject().getLowerName());
                    }
                }
                return setGroupPermission.equals(actualGroupPermission) && setUserPermission.equals(actualUserPermission);
            }
        }

        return false;
    }


    /**
     * Runs in one transaction. Returns true without changes when the space has classification
     * disabled, or when the page already has this level and consistent restrictions. Otherwise it
     * rewrites the classification property, adds a history entry if the level changed, and applies
     * restrictions if global or space settings ask for them.
     */
    public boolean performClassification(long pageId, User user, int level, SpaceSettingsJson spaceSettings, List<LevelJson> levels, GlobalSettingsJson settings, boolean isAutomatedAction) {
        return (Boolean) this.transactionTemplate.execute(() -> {
            Page page = pageManager.getPage(pageId);
            if (page != null) {
                log.debug("{} - Page is not null", pageId);
                if (spaceSettings != null && !spaceSettings.isEnabled()) {
                    log.debug("Classification is not enabled, not doing anything");
                    return true;
                }
                if (!isAutomatedAction) entityManagerProvider.getEntityManager().clear();

                ContentId pageContentId = ContentId.valueOf(String.valueOf(pageId));

                JsonContentProperty existingLevel = contentPropertyService
                        .find(new Expansion[0])
                        .withContentId(pageContentId)
                        .withPropertyKey(PAGE_CONTENT_KEY)
                        .fetchOneOrNull();

                ObjectMapper mapper = new ObjectMapper();
                try {
                    PageClassificationValueJson pageClassificationValueJson = null;
                    if (existingLevel != null) {
                        log.debug("{} - There is an existing level", pageId);
                        pageClassificationValueJson = mapper.readValue(existingLevel.getValue().getValue(), PageClassificationValueJson.class);
                    }
                    // Boolean.TRUE.equals treats a null setting as false.
                    boolean restrictGloballyControlled = Boolean.TRUE.equals(settings.getRestrictGloballyControlled());
                    boolean restrictionsEnabledGlobally = Boolean.TRUE.equals(settings.getRestrict());

                    boolean setClassification;
                    // When restrictions are globally controlled, the global list is used even if
                    // the space has no settings. Otherwise this branch is taken only when space
                    // settings exist, so the space list is read.
                    if (((restrictGloballyControlled || spaceSettings != null) && existingLevel != null)) {
                        List<LevelRestrictionJson> restrictions = restrictGloballyControlled ? settings.getRestrictions() : spaceSettings.getLevelRestrictions();

                        if (!restrictions.isEmpty()) {
                            // The restrictions list is indexed by level as well. If it is shorter
                            // than the levels list, get throws, and the broad catch below returns
                            // false.
                            LevelRestrictionJson currentRestriction = restrictions.get(level);
                            if (((pageClassificationValueJson.getName().index == level) && this.isConsistent(currentRestriction, page))) {
                                log.debug("Attempting to classify as the same level and restrictions haven't changed, not doing anything.");
                                return true;
                            }
                            log.debug("Restrictions check completed, we need to set classification property. Attempting to set now.");
                            setClassification = this.setComplianceContentProperty(pageId, level, user.getName(), levels, isAutomatedAction);
                        } else {
                            log.debug("Auto Restrict values are empty, just set classification property");
                            setClassification = this.setComplianceContentProperty(pageId, level, user.getName(), levels, isAutomatedAction);
                        }
                    } else {
                        log.debug("{} - Space settings haven't been created yet, or there's no existing level. Setting the classification property", pageId);
                        setClassification = this.setComplianceContentProperty(pageId, level, user.getName(), levels, isAutomatedAction);
                    }

                    if (setClassification) {
                        // When existingLevel is set, the value was parsed above, so the earlier
                        // index can be compared. History is written only for a first
                        // classification or for a real change of level.
                        if (existingLevel == null || pageClassificationValueJson.getName().index != level) {
                            log.debug("Classification property set, attempting to set history property");
                            this.setComplianceHistoryContentProperty(pageId, level, user.getName());
                        }

                        // Same choice of restriction source as above: global settings when
                        // globally controlled, otherwise the space's own flag.
                        if ((restrictGloballyControlled && restrictionsEnabledGlobally) || (!restrictGloballyControlled && spaceSettings != null && spaceSettings.isRestricted())) {
                            log.debug("Attempting to set restrictions.");
                            int restrictionStatus = this.setRestriction(pageId, user, level);
                            // 200 means restrictions were applied and 201 means there was nothing
                            // to apply; 400 and 403 make the classification report failure even
                            // though the property was already written.
                            return (restrictionStatus == 200 || restrictionStatus == 201);
                        } else {
                            log.debug("Returning true, no restriction to apply.");
                            return true;
                        }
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
            } else {
                log.debug("Page is null - malformed request, cannot classify page");
                return false;
            }
        });
    }

    /**
     * Reads only the newest settings row, highest ID first with limit 1. Each null column falls
     * back to its default, so partly filled rows from older schemas still load.
     */
    public GlobalSettingsJson getSettings() {
        SettingEntity[] settings = this.activeObjects.find(SettingEntity.class, Query.select().order("ID DESC").limit(1));
        if (settings.length > 0) {
            ObjectMapper objectMapper = new ObjectMapper();
            GlobalSettingsJson globalSettingsJson = new GlobalSettingsJson();
            globalSettingsJson.setPreface(settings[0].getMacroPreface() != null ? settings[0].getMacroPreface() : "Data Classification: ");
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
            globalSettingsJson.setOnlyCheckEditPerms(settings[0].getOnlyCheckEditPerms() != null ? (settings[0].getOnlyCheckEditPerms()) : false);
            try {
                // If the stored restrictions JSON cannot be parsed, the error is logged and
                // restrictions are left unset while the other settings are still returned.
                globalSettingsJson.setRestrictions(settings[0].getRestrictions() != null ? objectMapper.readValue(settings[0].getRestrictions(), new TypeReference<List<LevelRestrictionJson>>() {
                }) : null);
            } catch (IOException e) {
                log.error("Could not parse Restrictions");
                e.printStackTrace();
            }
            return globalSettingsJson;
        } else {
            return new GlobalSettingsJson("", "medium", true, false, false, true, true, true, false, false, false, null, false, false, false);
        }
    }

    /**
     * Called only from performClassification after the page has been found. It re-reads space and
     * global settings instead of using the caller's copies, and it also requires the space to be
     * enabled before space-level restrictions are applied.
     */
    private int setRestriction(long pageId, User user, int level) {
        long startTime = System.currentTimeMillis();
        Page page = pageManager.getPage(pageId);
        String spaceKey = page.getSpaceKey();
        SpaceSettingsJson spaceSettings = this.getSpaceSettings(spaceKey);
        GlobalSettingsJson globalSettings = this.getSettings();
        boolean restrictGloballyControlled = Boolean.TRUE.equals(globalSettings.getRestrictGloballyControlled());
        boolean isRestricted = Boolean.TRUE.equals(globalSettings.getRestrict());

        int restrictionStatus;
        if (restrictGloballyControlled && isRestricted) {
            List<LevelRestrictionJson> levelRestrictions = globalSettings.getRestrictions();
            restrictionStatus = this.applyRestriction(level, levelRestrictions, user, page, globalSettings);
        } else if (!restrictGloballyControlled && spaceSettings != null && spaceSettings.isEnabled() && spaceSettings.isRestricted()) {
            List<LevelRestrictionJson> levelRestrictions = spaceSettings.getLevelRestrictions();
            restrictionStatus = this.applyRestriction(level, levelRestrictions, user, page, globalSettings);
        } else {
            // 201 signals that there was nothing to restrict, which the caller counts as success.
            restrictionStatus = 201;
        }
        log.debug("{} - Set Restrictions. Time taken: {}.ms ", pageId, System.currentTimeMillis() - startTime);
        return restrictionStatus;
    }


    /**
     * Matches on the exact permission type string, such as "View" or "Edit".
     */
    private Set<ContentPermission> filterPermissionByType(Set<ContentPermission> permissions, String permissionType) {
        return permissions.stream()
                .filter(permission -> permission.getType().equals(permissionType))
                .collect(Collectors.toSet());
    }

    // Returns an HTTP-style status: 200 applied, 201 nothing to apply, 400 no page, 403 not permitted
    private int applyRestriction(int level, List<LevelRestrictionJson> levelRestrictions, User user, Page page, GlobalSettingsJson globalSettings) {
        // A level with no configured restriction entry, either beyond the list or null, leaves the
        // page's restrictions untouched.
        if (level >= levelRestrictions.size() || levelRestrictions.get(level) == null) {
            return 201;
        }

        List<String> users = levelRestrictions.get(level).getusers();
        List<String> groups = levelRestrictions.get(level).getGroups();
        List<String> roles = levelRestrictions.get(level).getRoles();


        boolean hasPermission = false;
        // With onlyCheckEditPerms, edit rights are enough; otherwise the user needs permission to
        // set permissions on the page.
        if(Boolean.TRUE.equals(globalSettings.getOnlyCheckEditPerms())) {
            hasPermission = permissionManager.hasPermission(user,Permission.EDIT, page);
        } else {
            hasPermission = permissionManager.hasPermission(user, Permission.SET_PERMISSIONS, page);
        }

        if (page == null) return 400;
        if (!hasPermission) return 403;

        // An entry with no users, groups or roles sets both the Edit and View restriction sets to
        // empty.
        if (users.size() == 0 && groups.size() == 0 && roles.size() == 0) {
            HashMap<String, Collection<ContentPermission>> emptyHashMap = new HashMap<>();
            emptyHashMap.put("Edit", new HashSet<>());
            emptyHashMap.put("View", new HashSet<>());
            contentPermissionManager.setContentPermissions(emptyHashMap, page);
            return 200;
        }

        HashMap<String, Collection<ContentPermission>> hashMap = new HashMap<>();
        hashMap.put("Edit", new HashSet<>());
        hashMap.put("View", new HashSet<>());
        // Only existing, non-deactivated users are added; other names are skipped without logging.
        for (String username : users) {
            if (userAccessor.exists(username) && !userAccessor.isDeactivated(username)) {
                hashMap.get("View").add(ContentPermission.createUserPermission("View", userAccessor.getUserByName(username)));
                hashMap.get("Edit").add(ContentPermission.createUserPermission("Edit", userAccessor.getUserByName(username)));
            }
        }

        // The acting user is always given view and edit access, unless already listed, so
        // restricting a page does not lock out the person who classified it.
        if (user != null && user.getName() != null && !users.contains(user.getName())) {
            hashMap.get("View").add(ContentPermission.createUserPermission("View",userAccessor.getUserByName(user.getName())));
            hashMap.get("Edit").add(ContentPermission.createUserPermission("Edit",userAccessor.getUserByName(user.getName())));
        }

        // Unknown groups are skipped. A lookup error is logged and the loop moves on to the next
        // group.
        for (String groupName : groups) {
            try {
                Group group = groupManager.getGroup(groupName);
                if (group != null) {
                    hashMap.get("View").add(ContentPermission.createGroupPermission("View", groupName));
                    hashMap.get("Edit").add(ContentPermission.createGroupPermission("Edit", groupName));
                }
            } catch (EntityException e) {
                log.error("Encountered exception: " + e.getMessage());
                e.printStackTrace();
            }
        }

        // Role-derived permissions are split by type so each lands under the matching "View" or
        // "Edit" key.
        Set<ContentPermission> rolePermissions = this.getPermissionsForRoles(roles, page);
        Set<ContentPermission> roleViewPermissions = this.filterPermissionByType(rolePermissions, "View");
        Set<ContentPermission> roleEditPermissions = this.filterPermissionByType(rolePermissions, "Edit");
        hashMap.get("View").addAll(roleViewPermissions);
        hashMap.get("Edit").addAll(roleEditPermissions);

        contentPermissionManager.setContentPermissions(hashMap, page);

        return 200;
    }

    /**
     * SETSPACEPERMISSIONS is the space permission treated here as space administrator.
     */
    private Stream<SpacePermission> getSpaceAdminPermissionsStream(Page page) {
        return page.getSpace().getPermissions().stream()
                .filter(permission -> permission.getType().equals("SETSPACEPERMISSIONS"));
    }

    /**
     * Group and user space permissions each become a matching Edit and View pair. Any other kind
     * of permission yields an empty set, so it adds nothing.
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
     * Recognised role names are "pageCreator", "pageCollaborator" and "spaceAdmin". Any other name
     * is ignored. Every role grants both View and Edit.
     */
    public Set<ContentPermission> getPermissionsForRoles(List<String> roles, Page page) {
        Set<ContentPermission> permissions = new HashSet<>();
        for (String role : roles) {
            switch (role) {
                case "pageCreator":
                    // A page without a recorded creator contributes nothing for this role.
                    if (page.getCreator() != null) {
                        permissions.add(ContentPermission.createUserPermission("View", page.getCreator()));
                        permissions.add(ContentPermission.createUserPermission("Edit", page.getCreator()));
                    }
                    break;
                case "pageCollaborator":
                    // The reduce merges each user's pair into the first set. When there are no
                    // collaborators, it falls back to an empty set.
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
                    Set<ContentPermission> spaceAdminPermissions = this.getSpaceAdminPermissionsStream(page)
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
