/*
 * Reads and writes the plugin's global settings, kept in the SettingEntity table, where only the
 * row with the highest ID is used. The GET endpoint has no user check. It converts that row into
 * GlobalSettingsJson, filling each null column with a fixed default, or returns a fully defaulted
 * object when the table is empty. The POST endpoint lets an administrator apply a partial update.
 * Only fields present in the request are copied onto the row, and the save and the
 * GlobalSettingsCache clear run in one transaction. The reply is produced by calling the GET
 * method again. Level restrictions are stored as a JSON string and converted with Jackson in both
 * directions.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.cache.GlobalSettingsCache;
import co.uk.dralavan.compliance.entity.SettingEntity;
import co.uk.dralavan.compliance.json.level.LevelRestrictionJson;
import co.uk.dralavan.compliance.json.settings.GlobalSettingsJson;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/global")
public class GlobalRest {

    private static final Logger log = LoggerFactory.getLogger(GlobalRest.class);

    @ComponentImport
    private final ActiveObjects activeObjects;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final PermissionManager permissionManager;
    /**
     * Cleared after every settings save in setGlobalSettings.
     */
    private final GlobalSettingsCache globalSettingsCache;

    @Inject
    public GlobalRest(
            ActiveObjects activeObjects,
            UserAccessor userAccessor,
            UserManager userManager,
            PermissionManager permissionManager,
            GlobalSettingsCache globalSettingsCache
    ) {
        this.activeObjects = activeObjects;
        this.userAccessor = userAccessor;
        this.userManager = userManager;
        this.permissionManager = permissionManager;
        this.globalSettingsCache = globalSettingsCache;
    }

    /**
     * Any caller can read the settings, since no requester lookup is made; an IOException from
     * parsing the stored restrictions propagates out of the method.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getGlobalSettings(
            final @Context HttpServletRequest request
    ) throws IOException {

        // ID DESC with limit 1 selects the newest row, so when several rows exist the older ones
        // are ignored.
        SettingEntity[] settingEntityArray = activeObjects.find(SettingEntity.class, Query.select().order("ID DESC").limit(1));

        if (settingEntityArray.length == 0) {
            // With no row at all, a fully defaulted object is returned using the same preface text
            // and size as the per-field fallbacks below, and nothing is written to the table.
            return Response.ok(new GlobalSettingsJson(
                    "Data Classification: ",
                    "medium",
                    true,
                    false,
                    -1,
                    false,
                    false,
                    true,
                    true,
                    true,
                    false,
                    false,
                    false,
                    null,
                    false,
                    true,
                    true,
                    false
            )).build();
        }

        ObjectMapper mapper = new ObjectMapper();

        GlobalSettingsJson globalSettingsJson = new GlobalSettingsJson();
        // Every getter returns a nullable wrapper, so a column that holds null falls back to its
        // own default; for example, a null printOnly becomes true while a null force becomes
        // false.
        globalSettingsJson.setPreface(settingEntityArray[0].getMacroPreface() != null ? settingEntityArray[0].getMacroPreface() : "Data Classification: ");
        globalSettingsJson.setManageDefaultLevelGlobally(settingEntityArray[0].getManageDefaultLevelGlobally() != null ? settingEntityArray[0].getManageDefaultLevelGlobally() : false);
        // -1 is returned when no global default level is stored.
        globalSettingsJson.setGlobalDefaultLevel(settingEntityArray[0].getGlobalDefaultLevel() != null ? settingEntityArray[0].getGlobalDefaultLevel() : -1);
        globalSettingsJson.setForce(settingEntityArray[0].getForce() != null ? settingEntityArray[0].getForce() : false);
        globalSettingsJson.setInherit(settingEntityArray[0].getInherit() != null ? settingEntityArray[0].getInherit() : false);
        globalSettingsJson.setPrintOnly(settingEntityArray[0].getPrintOnly() != null ? settingEntityArray[0].getPrintOnly() : true);
        globalSettingsJson.setSize(settingEntityArray[0].getMacroSize() != null ? settingEntityArray[0].getMacroSize() : "medium");
        globalSettingsJson.setSpaceData(settingEntityArray[0].getSpaceData() != null ? settingEntityArray[0].getSpaceData() : true);
        globalSettingsJson.setSpaceLevel(settingEntityArray[0].getSpaceLevel() != null ? settingEntityArray[0].getSpaceLevel() : true);
        globalSettingsJson.setDataByline(settingEntityArray[0].getDataByline() != null ? settingEntityArray[0].getDataByline() : true);
        globalSettingsJson.setForceGloballyControlled(settingEntityArray[0].getGloballyControlledForce() != null ? settingEntityArray[0].getGloballyControlledForce() : false);
        globalSettingsJson.setRestrict(settingEntityArray[0].getRestrict() != null ? settingEntityArray[0].getRestrict() : false);
        globalSettingsJson.setRestrictGloballyControlled(settingEntityArray[0].getRestrictGloballyControlled() != null ? settingEntityArray[0].getRestrictGloballyControlled() : false);
        // The restrictions column holds a JSON array parsed into LevelRestrictionJson objects. A
        // null column stays null rather than becoming an empty list, and malformed JSON throws
        // IOException out of the method.
        globalSettingsJson.setRestrictions(
                settingEntityArray[0].getRestrictions() != null ?
                        mapper.readValue(
                                settingEntityArray[0].getRestrictions(),
                                new TypeReference<List<LevelRestrictionJson>>() {
                                }
                        ) : null
        );
        globalSettingsJson.setClassificationGloballyControlled(settingEntityArray[0].getClassiGloballyControlled() != null ? settingEntityArray[0].getClassiGloballyControlled() : false);
        globalSettingsJson.setClassificationEnabled(settingEntityArray[0].isClassificationEnabled() != null ? settingEntityArray[0].isClassificationEnabled() : true);
        globalSettingsJson.setClassificationEnabledForNewSpaces(settingEntityArray[0].isClassiEnabledForNewSpaces() != null ? settingEntityArray[0].isClassiEnabledForNewSpaces() : true);
        globalSettingsJson.setOnlyCheckEditPerms(settingEntityArray[0].getOnlyCheckEditPerms() != null ? settingEntityArray[0].getOnlyCheckEditPerms() : false);

        return Response.ok(globalSettingsJson).build();

    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response setGlobalSettings(
            final @Context HttpServletRequest request,
            GlobalSettingsJson newSettings
    ) throws IOException {

        // requireNonNull throws NullPointerException when the request carries no remote user.
        UserProfile userProfile = userManager.getRemoteUser(request);
        ConfluenceUser requester = userAccessor.getExistingUserByKey((Objects.requireNonNull(userProfile)).getUserKey());

        if (!permissionManager.isConfluenceAdministrator(requester)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        SettingEntity[] settingEntityArray = activeObjects.find(SettingEntity.class, Query.select().order("ID DESC").limit(1));

        // The settings row is never created here; without one, the update is refused with 500, so
        // the row must already exist for this endpoint to work.
        if (settingEntityArray.length == 0) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        ObjectMapper mapper = new ObjectMapper();

        // A null field means "leave unchanged": a request that sets only force updates that one
        // column and keeps every other stored value.
        activeObjects.executeInTransaction(() -> {
            if (newSettings.getForce() != null) {
                settingEntityArray[0].setForce(newSettings.getForce());
            }
            if (newSettings.getPrintOnly() != null) {
                settingEntityArray[0].setPrintOnly(newSettings.getPrintOnly());
            }
            if (newSettings.getPreface() != null) {
                settingEntityArray[0].setMacroPreface(newSettings.getPreface());
            }
            if (newSettings.getSize() != null) {
                settingEntityArray[0].setMacroSize(newSettings.getSize());
            }
            if (newSettings.getDataByline() != null) {
                settingEntityArray[0].setDataByline(newSettings.getDataByline());
            }
            if (newSettings.getSpaceData() != null) {
                settingEntityArray[0].setSpaceData(newSettings.getSpaceData());
            }
            if (newSettings.getSpaceLevel() != null) {
                settingEntityArray[0].setSpaceLevel(newSettings.getSpaceLevel());
            }
            if (newSettings.getForceGloballyControlled() != null) {
                settingEntityArray[0].setGloballyControlledForce(newSettings.getForceGloballyControlled());
            }
            if (newSettings.getRestrict() != null) {
                settingEntityArray[0].setRestrict(newSettings.getRestrict());
            }
            if (newSettings.getRestrictGloballyControlled() != null) {
                settingEntityArray[0].setRestrictGloballyControlled(newSettings.getRestrictGloballyControlled());
            }
            // If serialising the restrictions fails, the stack trace is printed and the stored
            // restrictions stay as they were, while the other changes in this request are still
            // saved.
            if (newSettings.getRestrictions() != null) {
                try {
                    settingEntityArray[0].setRestrictions(mapper.writeValueAsString(newSettings.getRestrictions()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (newSettings.getClassificationGloballyControlled() != null) {
                settingEntityArray[0].setClassiGloballyControlled(newSettings.getClassificationGloballyControlled());
            }
            if (newSettings.getClassificationEnabled() != null) {
                settingEntityArray[0].setClassificationEnabled(newSettings.getClassificationEnabled());
            }
            if (newSettings.getClassificationEnabledForNewSpaces() != null) {
                settingEntityArray[0].setClassiEnabledForNewSpaces(newSettings.getClassificationEnabledForNewSpaces());
            }
            if (newSettings.getOnlyCheckEditPerms() != null) {
                settingEntityArray[0].setOnlyCheckEditPerms(newSettings.getOnlyCheckEditPerms());
            }
            if (newSettings.getInherit() != null) {
                settingEntityArray[0].setInherit(newSettings.getInherit());
            }
            // Saving and clearing the cache happen together inside the transaction, after every
            // field has been applied.
            settingEntityArray[0].save();
            this.globalSettingsCache.invalidateCaches();
            // The lambda's return value is not used by this method.
            return settingEntityArray[0];
        });

        // The reply is the updated global settings, as getGlobalSettings reads them.
        return getGlobalSettings(request);

    }

}
