/*
 * Stores and reports each space's default classification level in a SpaceSettingEntity row keyed
 * by space key. The POST takes a number that is either -1 (no level yet) or an index into the
 * classification levels of the newest SettingEntity, sorted by primary key. It then creates the
 * space row or updates the first matching one. The GET reports the stored level converted by
 * LevelUtils to its legacy id, and -1 when there is none. Only the POST requires the caller to be
 * an administrator of the space.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.entity.ClassificationLevel;
import co.uk.dralavan.compliance.entity.SettingEntity;
import co.uk.dralavan.compliance.entity.SpaceSettingEntity;
import co.uk.dralavan.compliance.impl.SortByPrimaryKey;
import co.uk.dralavan.compliance.json.settings.SpaceSettingsJson;
import co.uk.dralavan.compliance.utils.LevelUtils;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.Objects;

import net.java.ao.DBParam;
import net.java.ao.Query;

@Path("/spaceSetting")
public class SpaceSettingRest {
    @ComponentImport
    private final ActiveObjects activeObjects;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final PermissionManager permissionManager;
    @ComponentImport
    private final SpaceManager spaceManager;

    @Inject
    public SpaceSettingRest(ActiveObjects activeObjects, UserAccessor userAccessor, UserManager userManager,
                            PermissionManager permissionManager, SpaceManager spaceManager) {
        this.activeObjects = activeObjects;
        this.userAccessor = userAccessor;
        this.userManager = userManager;
        this.permissionManager = permissionManager;
        this.spaceManager = spaceManager;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSpaceSettings(@Context HttpServletRequest request,
                                     @QueryParam("spaceKey") String spaceKey) {
        // The space key is bound as a query parameter. This method does no user lookup and no
        // permission check.
        SpaceSettingEntity[] spaceSettings = activeObjects.find(SpaceSettingEntity.class,
                Query.select().where("SPACE_KEY = ?", spaceKey));
        // A missing row reports -1, the same value as a row whose level is null.
        if (spaceSettings.length == 0)
            return Response.ok(new SpaceSettingsJson(-1)).build();
        ClassificationLevel defaultLevel = spaceSettings[0].getSpaceDefaultLevel();
        // A stored level is converted through LevelUtils into its legacy id rather than returned
        // as an entity.
        Integer defaultLevelId = defaultLevel == null ? -1 :
                LevelUtils.getLegacyLevelIdFromEntity(activeObjects, defaultLevel);
        return Response.ok(new SpaceSettingsJson(defaultLevelId)).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setSettings(@Context HttpServletRequest request, SpaceSettingsJson newSpaceSettings,
                                @QueryParam("spaceKey") String spaceKey) {
        ConfluenceUser user = userAccessor.getExistingUserByKey(
                Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey()
        );
        // The caller must administer this space. Being a Confluence administrator alone is not
        // what this checks.
        boolean isSpaceAdmin = permissionManager.hasPermission(user, Permission.ADMINISTER, spaceManager.getSpace(spaceKey));
        if (!isSpaceAdmin)
            return Response.status(Response.Status.UNAUTHORIZED).build();
        // If several rows share the key, only the first one returned is updated below.
        SpaceSettingEntity[] spaceSettings = activeObjects.find(SpaceSettingEntity.class,
                Query.select().where("SPACE_KEY = ?", spaceKey));
        // The index counts the current settings' levels in primary key order, as getLevels lists them.
        SettingEntity[] settings = activeObjects.find(SettingEntity.class, Query.select().order("ID DESC").limit(1));
        // Without a settings row the level list is empty, which makes every request count as
        // pending further down.
        ClassificationLevel[] classificationLevels = settings.length == 0 ? new ClassificationLevel[0] : settings[0].getClassificationLevels();
        // The sort happens in place on the returned array, so index 0 is always the level with the
        // smallest primary key whatever order the entity gives.
        Arrays.sort(classificationLevels, new SortByPrimaryKey());
        // A value of -1 means no level is chosen, and the request is also treated as pending when
        // no levels exist at all. In both cases null is stored. For example, any number sent while
        // the level list is empty is accepted and stored as null.
        boolean isPendingLevel = newSpaceSettings.getSpaceDefaultLevel() == -1 || classificationLevels.length == 0;
        // With three levels, the values 0, 1 and 2 are accepted. A value of 3, or any negative
        // value other than -1, gets 400 before anything is written.
        if (!isPendingLevel && (newSpaceSettings.getSpaceDefaultLevel() < 0
                || newSpaceSettings.getSpaceDefaultLevel() >= classificationLevels.length))
            return Response.status(Response.Status.BAD_REQUEST).build();
        // The index is safe here because the bounds check above has already passed or the request
        // is pending.
        ClassificationLevel defaultLevel = isPendingLevel ? null : classificationLevels[newSpaceSettings.getSpaceDefaultLevel()];
        // The first save for a space inserts a row with the level's foreign key and the space key
        // as DBParams. Later saves update the existing row in a transaction.
        if (spaceSettings.length == 0) {
            activeObjects.create(SpaceSettingEntity.class,
                    new DBParam("SPACE_DEFAULT_LEVEL_ID", defaultLevel),
                    new DBParam("SPACE_KEY", spaceKey));
        } else {
            activeObjects.executeInTransaction(() -> {
                // Setting the key again writes the same value the row was found by. The level is
                // the field that actually changes.
                spaceSettings[0].setSpaceKey(spaceKey);
                spaceSettings[0].setSpaceDefaultLevel(defaultLevel);
                spaceSettings[0].save();
                return spaceSettings[0];
            });
        }
        // Success returns 200 with an empty body, so the caller must issue a GET to see the stored
        // level.
        return Response.ok().build();
    }
}
