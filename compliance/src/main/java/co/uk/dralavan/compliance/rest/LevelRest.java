/*
 * Serves the classification-level admin API under /level. It returns the level list and display
 * settings, and lets Confluence administrators add, rename, delete and inspect levels and set the
 * global default. Each write finds the current settings row (the one with the highest primary key)
 * and changes its ClassificationLevel rows inside an ActiveObjects transaction. It then mirrors
 * the change in the SettingsService restriction list, which is addressed by the same index as the
 * levels, and invalidates GlobalSettingsCache. Levels are addressed by their position after
 * sorting by primary key, which is also the order the static getLevels lists them in. When no
 * settings row exists, the static getLevels seeds one with four default levels.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.cache.GlobalSettingsCache;
import co.uk.dralavan.compliance.entity.ClassificationLevel;
import co.uk.dralavan.compliance.entity.SettingEntity;
import co.uk.dralavan.compliance.entity.SpaceSettingEntity;
import co.uk.dralavan.compliance.helper.SpaceHelper;
import co.uk.dralavan.compliance.impl.SortByPrimaryKey;
import co.uk.dralavan.compliance.json.level.LevelJson;
import co.uk.dralavan.compliance.json.level.LevelRestrictionJson;
import co.uk.dralavan.compliance.json.level.LevelUsageJson;
import co.uk.dralavan.compliance.json.level.LevelsJson;
import co.uk.dralavan.compliance.service.settings.SettingsService;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/level")
public class LevelRest {

    /**
     * Default level descriptions, used both by createEntities when seeding the database and by
     * getLevels for the response built on that same first call, so the seeded rows and the first
     * response agree.
     */
    private final static String HIGHLY_RESTRICTED_DESCRIPTION = "Information presents the greatest danger if it were lost or disclosed. " +
            "Only very limited audiences (sometimes just a single person) have " +
            "access to this information.";

    private final static String RESTRICTED_DESCRIPTION = "Only people with a need to know should see Restricted information. Its loss or disclosure would pose a moderate to major risk.";

    private final static String INTERNAL_DESCRIPTION = "Commonly available to all employees. Internal information would pose only a minor risk if the information was lost or disclosed.";

    private final static String PUBLIC_DESCRIPTION = "Lowest level of security, data is freely available to the public and employees. Public information requires no special protection.";

    /**
     * Column names passed to DBParam when inserting ClassificationLevel rows; SETTING_ENTITY_ID
     * links a level to the settings row that owns it.
     */
    private final static String SETTING_ENTITY_ID = "SETTING_ENTITY_ID";

    private final static String NAME = "NAME";

    private final static String DESCRIPTION = "DESCRIPTION";

    private final static String COLOUR = "COLOUR";

    private static final Logger log = LoggerFactory.getLogger(LevelRest.class);

    @ComponentImport
    private final ActiveObjects activeObjects;

    @ComponentImport
    private final UserAccessor userAccessor;

    @ComponentImport
    private final UserManager userManager;

    @ComponentImport
    private final PermissionManager permissionManager;

    /**
     * Source of the per-level restriction list that create, update and delete keep in step with
     * the levels.
     */
    private final SettingsService settingsService;

    /**
     * Supplies the response of the request-scoped getLevels and is invalidated after every write
     * so it does not keep stale levels.
     */
    private final GlobalSettingsCache globalSettingsCache;

    private final SpaceHelper spaceHelper;

    @Inject
    public LevelRest(final ActiveObjects activeObjects, final UserAccessor userAccessor, final UserManager userManager, final PermissionManager permissionManager, final SettingsService settingsService, final GlobalSettingsCache globalSettingsCache, final SpaceHelper spaceHelper) {
        this.activeObjects = activeObjects;
        this.userAccessor = userAccessor;
        this.userManager = userManager;
        this.permissionManager = permissionManager;
        this.settingsService = settingsService;
        this.globalSettingsCache = globalSettingsCache;
        this.spaceHelper = spaceHelper;
    }

    /**
     * No administrator or websudo check is made here, and the answer comes from
     * GlobalSettingsCache rather than straight from the database.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLevels(@Context HttpServletRequest request) {
        return Response.ok(globalSettingsCache.getGlobalSettings(), MediaType.APPLICATION_JSON).build();
    }

    @PUT
    @WebSudoRequired
    @Produces({MediaType.APPLICATION_JSON})
    public Response createLevel(@Context HttpServletRequest request, LevelJson levelJson) {
        // Requires a logged-in caller: with no remote user, requireNonNull throws
        // NullPointerException, and a user who is not a Confluence administrator gets 401.
        ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());
        if (!permissionManager.isConfluenceAdministrator(user)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // The current settings row is the one with the highest primary key after sorting; at least
        // one row must exist, because with an empty array the last-element lookup throws.
        final SettingEntity[] settingEntities = activeObjects.find(SettingEntity.class);
        Arrays.sort(settingEntities, new SortByPrimaryKey());

        final SettingEntity settingEntity = settingEntities[settingEntities.length - 1];

        // The new level is attached to the current row through its SETTING_ENTITY_ID column; name,
        // description and colour are taken from the request body as given.
        activeObjects.executeInTransaction(() -> {
            activeObjects.create(ClassificationLevel.class,
                    new DBParam(SETTING_ENTITY_ID, settingEntity.getID()),
                    new DBParam(NAME, levelJson.getName()),
                    new DBParam(DESCRIPTION, levelJson.getDescription()),
                    new DBParam(COLOUR, levelJson.getColour()));
            return true;
        });
        //Set up Restrictions for this new level
        final List<LevelRestrictionJson> restrictions = settingsService.getRestrictions();
        if (restrictions != null) {
            restrictions.add(new LevelRestrictionJson(levelJson.getName(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
            settingsService.setRestrictions(restrictions);
        }
        globalSettingsCache.invalidateCaches();
        // Answers with the full cached settings after invalidation, not just the created level.
        return getLevels(request);
    }

    /**
     * index is the level's position in primary key order. With four levels, 0 to 3 are accepted,
     * while 4 or -1 give 400. Besides the level row, the restriction entry at the same position is
     * renamed.
     */
    @POST
    @WebSudoRequired
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateLevel(@Context HttpServletRequest request, LevelJson levelJson, @QueryParam("index") final int index) {
        ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());
        if (!permissionManager.isConfluenceAdministrator(user)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        final SettingEntity[] settingEntities = activeObjects.find(SettingEntity.class);
        Arrays.sort(settingEntities, new SortByPrimaryKey());

        final SettingEntity settingEntity = settingEntities[settingEntities.length - 1];

        final ClassificationLevel[] classificationLevels = settingEntity.getClassificationLevels();
        Arrays.sort(classificationLevels, new SortByPrimaryKey());
        final List<ClassificationLevel> classificationLevelList = Arrays.asList(classificationLevels);

        // The range check turns a bad index into null, which leads to the 400 branch instead of an
        // exception from get.
        final ClassificationLevel classificationLevel = index >= 0 && index < classificationLevelList.size() ? classificationLevelList.get(index) : null;
        if (classificationLevel != null) {
            activeObjects.executeInTransaction(() -> {
                // The level is reassigned to the current settings row along with the edited
                // fields, and all are written by one save.
                classificationLevel.setSettingEntity(settingEntity);
                classificationLevel.setName(levelJson.getName());
                classificationLevel.setDescription(levelJson.getDescription());
                classificationLevel.setColour(levelJson.getColour());
                classificationLevel.save();
                return true;
            });
            //Rename the Restrictions for this level
            final List<LevelRestrictionJson> restrictions = settingsService.getRestrictions();
            if (restrictions != null) {
                // Restriction entries are matched by position, not by their old name, so the list
                // must hold at least index + 1 entries for this get to succeed.
                restrictions.get(index).setName(levelJson.getName());
                settingsService.setRestrictions(restrictions);
            }
            globalSettingsCache.invalidateCaches();
            return Response.ok().build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    /**
     * Deletes the level at index in primary key order after clearing references to it. The global
     * default index is adjusted, spaces using the level as their default lose it, and its
     * restriction entry is removed. A bad index gives 400.
     */
    @DELETE
    @WebSudoRequired
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteLevel(@Context HttpServletRequest request, @QueryParam("index") final int index) {
        ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());
        if (!permissionManager.isConfluenceAdministrator(user)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        final SettingEntity[] settingEntities = activeObjects.find(SettingEntity.class);
        Arrays.sort(settingEntities, new SortByPrimaryKey());

        final SettingEntity settingEntity = settingEntities[settingEntities.length - 1];

        final ClassificationLevel[] classificationLevels = settingEntity.getClassificationLevels();
        Arrays.sort(classificationLevels, new SortByPrimaryKey());
        final List<ClassificationLevel> classificationLevelList = Arrays.asList(classificationLevels);

        final ClassificationLevel classificationLevel = index >= 0 && index < classificationLevelList.size() ? classificationLevelList.get(index) : null;
        if (classificationLevel != null) {
            activeObjects.executeInTransaction(() -> {
                // The global default is stored as a level index. If it points at the deleted
                // level, it is reset to -1, which getLevels treats as no default. If it points at
                // a later level, it moves down with that level.
                if (Objects.equals(settingEntity.getGlobalDefaultLevel(), index)) {
                    settingEntity.setGlobalDefaultLevel(-1);
                    settingEntity.save();
                } else if (settingEntity.getGlobalDefaultLevel() != null && settingEntity.getGlobalDefaultLevel() > index) {
                    // Example: with levels 0 to 3 and default 3, deleting index 1 stores 2, which
                    // still names the same level once the list closes up.
                    settingEntity.setGlobalDefaultLevel(settingEntity.getGlobalDefaultLevel() - 1);
                    settingEntity.save();
                }

                // Space defaults refer to the level by ID rather than by index, so only the rows
                // holding this level's ID change, and the remaining spaces need no shifting. They
                // are cleared before the delete so that no space row refers to the removed ID.
                final SpaceSettingEntity[] spaceSettingEntities = activeObjects.find(SpaceSettingEntity.class, "SPACE_DEFAULT_LEVEL_ID = ?", classificationLevel.getID());
                for (SpaceSettingEntity spaceSetting : spaceSettingEntities) {
                    spaceSetting.setSpaceDefaultLevel(null);
                    spaceSetting.save();
                }
                activeObjects.delete(classificationLevel);
                return true;
            });

            //Delete Restrictions for this level
            final List<LevelRestrictionJson> restrictions = settingsService.getRestrictions();
            if (restrictions != null) {
                // index is a primitive int, so this calls List.remove(int) and removes by
                // position, not by value. The later entries shift down by one, just as the later
                // levels' indices do.
                restrictions.remove(index);
                settingsService.setRestrictions(restrictions);
            }
            globalSettingsCache.invalidateCaches();
            return Response.ok().build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    /**
     * Reports whether the level at index is in use as a default. It returns usage true alone when
     * the level is the global default under global management. Under per-space management it
     * returns usage true with up to 50 space labels plus the full count when spaces use the level
     * as their default. In all other cases it returns usage false.
     */
    @GET
    @WebSudoRequired
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/usage")
    public Response getLevelUsage(@Context HttpServletRequest request, @QueryParam("index") Integer index) {
        ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());
        if (!permissionManager.isConfluenceAdministrator(user)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // The newest settings row is taken by ID descending. Unlike in the write methods, an empty
        // table is answered with 500 instead of an exception.
        final SettingEntity[] settings = activeObjects.find(SettingEntity.class, Query.select().order("ID DESC").limit(1));
        if (settings.length == 0) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        // Under global management only the global default counts as in use, so a level that spaces
        // still reference falls through to the final usage-false response.
        if (Boolean.TRUE.equals(settings[0].getManageDefaultLevelGlobally()) && Objects.equals(settings[0].getGlobalDefaultLevel(), index)) {
            return Response.ok(new LevelUsageJson(true), MediaType.APPLICATION_JSON).build();
        }

        // The index counts the current settings' levels in primary key order, as getLevels lists them.
        final ClassificationLevel[] classificationLevels = settings[0].getClassificationLevels();
        Arrays.sort(classificationLevels, new SortByPrimaryKey());
        // index is unboxed here and must lie within the sorted level array.
        final ClassificationLevel classificationLevel = classificationLevels[index];
        // The count covers every matching space, while the find below loads at most 50 for
        // display. For example, 120 spaces give a count of 120 but only 50 labels.
        final int numSpacesUsingLevel = activeObjects.count(SpaceSettingEntity.class, Query.select().where("SPACE_DEFAULT_LEVEL_ID = ?", classificationLevel.getID()));
        SpaceSettingEntity[] spaceSettingEntities = activeObjects.find(SpaceSettingEntity.class, Query.select().where("SPACE_DEFAULT_LEVEL_ID = ?", classificationLevel.getID()).limit(50));

        if (!Boolean.TRUE.equals(settings[0].getManageDefaultLevelGlobally()) && spaceSettingEntities.length > 0) {
            final List<String> spaceNamesAndKeys = new ArrayList<>();
            for (SpaceSettingEntity spaceSetting : spaceSettingEntities) {
                final String spaceKey = spaceSetting.getSpaceKey();
                // Each label is the space name followed by its key in parentheses; spaceHelper
                // must return a space for every stored key.
                spaceNamesAndKeys.add(spaceHelper.getSpaceByKey(spaceKey).getName() + " (" + spaceKey + ")");
            }
            return Response.ok(new LevelUsageJson(true, spaceNamesAndKeys, numSpacesUsingLevel), MediaType.APPLICATION_JSON).build();
        }
        return Response.ok(new LevelUsageJson(false)).build();
    }

    /**
     * Sets whether defaults are managed globally and stores the global default level index. Both
     * query parameters are required, otherwise 400. levelId is saved exactly as given and is read
     * elsewhere as a position in the level list, with -1 meaning no default.
     */
    @PUT
    @WebSudoRequired
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/default")
    public Response updateGlobalDefaultLevel(@Context HttpServletRequest request, @QueryParam("manageGlobally") Boolean manageGlobally, @QueryParam("levelId") Integer levelId) {
        ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());
        if (!permissionManager.isConfluenceAdministrator(user)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        if (manageGlobally == null || levelId == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        final SettingEntity[] settings = activeObjects.find(SettingEntity.class, Query.select().order("ID DESC").limit(1));
        if (settings.length == 0) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        activeObjects.executeInTransaction(() -> {
            settings[0].setManageDefaultLevelGlobally(manageGlobally);
            settings[0].setGlobalDefaultLevel(levelId);
            settings[0].save();

            // The cache is invalidated inside the transaction, straight after the save.
            globalSettingsCache.invalidateCaches();
            return settings[0];
        });

        return Response.ok().build();
    }

    /**
     * Builds the response from the settings row with the highest primary key, listing its levels
     * in primary key order and falling back to a default for each null display column. With no
     * settings row, it first seeds one through createEntities. It then returns the four default
     * levels and the same fallback values, built in memory rather than read back.
     */
    public static LevelsJson getLevels(ActiveObjects activeObjects) {
        SettingEntity[] settingEntities = activeObjects.find(SettingEntity.class);
        List<LevelJson> levels = new ArrayList<>();
        final LevelsJson output = new LevelsJson();

        if (settingEntities.length > 0) {
            Arrays.sort(settingEntities, new SortByPrimaryKey());
            final SettingEntity settingEntity = settingEntities[settingEntities.length - 1];
            final ClassificationLevel[] classificationLevels = settingEntity.getClassificationLevels();
            Arrays.sort(classificationLevels, new SortByPrimaryKey());
            levels = Arrays.stream(classificationLevels)
                    .map(classificationLevel ->
                            new LevelJson(classificationLevel.getName(), classificationLevel.getDescription(),
                                    classificationLevel.getColour()))
                    .collect(Collectors.toCollection(ArrayList::new));
            // Fallbacks for null columns: dataByline, printOnly, spaceLevel and spaceData become
            // true, manageDefaultLevelGlobally and force become false, globalDefaultLevel becomes
            // -1, macroSize becomes "medium" and the prefix becomes empty. The seeded branch below
            // uses the same values.
            output.setDataByline(settingEntity.getDataByline() != null ? settingEntity.getDataByline() : true);
            output.setManageDefaultLevelGlobally(settingEntity.getManageDefaultLevelGlobally() != null ? settingEntity.getManageDefaultLevelGlobally() : false);
            output.setGlobalDefaultLevel(settingEntity.getGlobalDefaultLevel() != null ? settingEntity.getGlobalDefaultLevel() : -1);
            output.setForce(settingEntity.getForce() != null ? settingEntity.getForce() : false);
            output.setMacroSize(settingEntity.getMacroSize() != null ? settingEntity.getMacroSize() : "medium");
            output.setPrintOnly(settingEntity.getPrintOnly() != null ? settingEntity.getPrintOnly() : true);
            output.setMacroPrefix(settingEntity.getMacroPreface() != null ? settingEntity.getMacroPreface() : "");
            output.setSpaceLevel(settingEntity.getSpaceLevel() != null ? settingEntity.getSpaceLevel() : true);
            output.setSpaceData(settingEntity.getSpaceData() != null ? settingEntity.getSpaceData() : true);
        } else {
            createEntities(activeObjects);

            // Listed in the same order createEntities inserts them, so positions 0 to 3 here match
            // the levels that later calls read back sorted by key.
            levels.add(new LevelJson("Highly Restricted", HIGHLY_RESTRICTED_DESCRIPTION,
                    "dark-red"));
            levels.add(new LevelJson("Restricted", RESTRICTED_DESCRIPTION,
                    "orange"));
            levels.add(new LevelJson("Internal", INTERNAL_DESCRIPTION, "blue"));
            levels.add(new LevelJson("Public", PUBLIC_DESCRIPTION, "green"));

            output.setDataByline(true);
            output.setManageDefaultLevelGlobally(false);
            output.setGlobalDefaultLevel(-1);
            output.setForce(false);
            output.setMacroSize("medium");
            output.setPrintOnly(true);
            output.setMacroPrefix("");
            output.setSpaceData(true);
            output.setSpaceLevel(true);
        }
        output.setLevels(levels);
        return output;
    }

    /**
     * In one transaction, creates an empty settings row and four levels linked to it. They are
     * inserted as Highly Restricted, Restricted, Internal and Public, the order getLevels lists
     * its defaults in.
     */
    private static void createEntities(ActiveObjects activeObjects) {
        activeObjects.executeInTransaction(() -> {
            final SettingEntity settingEntity = activeObjects.create(SettingEntity.class, new DBParam[]{});
            //add default levels
            activeObjects.create(ClassificationLevel.class,
                    new DBParam(SETTING_ENTITY_ID, settingEntity.getID()),
                    new DBParam(NAME, "Highly Restricted"),
                    new DBParam(DESCRIPTION, HIGHLY_RESTRICTED_DESCRIPTION),
                    new DBParam(COLOUR, "dark-red"));
            activeObjects.create(ClassificationLevel.class,
                    new DBParam(SETTING_ENTITY_ID, settingEntity.getID()),
                    new DBParam(NAME, "Restricted"),
                    new DBParam(DESCRIPTION, RESTRICTED_DESCRIPTION),
                    new DBParam(COLOUR, "orange"));
            activeObjects.create(ClassificationLevel.class,
                    new DBParam(SETTING_ENTITY_ID, settingEntity.getID()),
                    new DBParam(NAME, "Internal"),
                    new DBParam(DESCRIPTION, INTERNAL_DESCRIPTION),
                    new DBParam(COLOUR, "blue"));
            activeObjects.create(ClassificationLevel.class,
                    new DBParam(SETTING_ENTITY_ID, settingEntity.getID()),
                    new DBParam(NAME, "Public"),
                    new DBParam(DESCRIPTION, PUBLIC_DESCRIPTION),
                    new DBParam(COLOUR, "green"));
            return settingEntity;
        });
    }
}
