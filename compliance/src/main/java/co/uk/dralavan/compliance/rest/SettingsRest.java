/*
 * Serves the plugin's global scan settings to Confluence administrators: the GET reads them, the
 * POST updates them, and a status endpoint reports analysis progress. Each method first resolves
 * the caller by taking the SAL remote user's key and looking it up with UserAccessor, then
 * requires administrator permission. Both settings methods work on the single newest SettingEntity
 * row and never create one, so that row must already exist. Reads and writes both answer with a
 * ScanSettings JSON built from the stored entity.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.entity.SettingEntity;
import co.uk.dralavan.compliance.json.settings.ScanSettings;
import co.uk.dralavan.compliance.service.AnalysisService;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.security.PermissionManager;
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
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Objects;

import net.java.ao.Query;

@Path("/settings")
public class SettingsRest {
    @ComponentImport
    private final ActiveObjects activeObjects;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final PermissionManager permissionManager;
    private final AnalysisService analysisService;

    @Inject
    public SettingsRest(ActiveObjects activeObjects, UserAccessor userAccessor, UserManager userManager,
                        PermissionManager permissionManager, AnalysisService analysisService) {
        this.activeObjects = activeObjects;
        this.userAccessor = userAccessor;
        this.userManager = userManager;
        this.permissionManager = permissionManager;
        this.analysisService = analysisService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSettings(@Context HttpServletRequest request) {
        // getRemoteUser returns null when no one is logged in, and requireNonNull then throws a
        // NullPointerException instead of returning a status.
        ConfluenceUser user = userAccessor.getExistingUserByKey(
                Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey()
        );
        if (!permissionManager.isConfluenceAdministrator(user))
            return Response.status(Response.Status.UNAUTHORIZED).build();
        // Ordering by "ID DESC" with limit 1 picks the row with the highest ID, so with rows 1, 2
        // and 3 only row 3 is read. Any older rows are ignored.
        SettingEntity[] settings = activeObjects.find(SettingEntity.class, Query.select().order("ID DESC").limit(1));
        // An empty settings table gives 500. This endpoint reads the settings but never seeds
        // them.
        if (settings.length == 0) return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        // The ScanSettings constructor is positional, and its order differs from the setter order
        // in setSettings: realTime, prevVersions, scheduled, actingUser, onlyNewOrEdited,
        // onlyUnscanned. Swapping two booleans here would compile and silently swap the fields.
        return Response.ok(new ScanSettings(settings[0].getRealTimeScan(), settings[0].getRealTimeScanPrevVersions(),
                settings[0].getScheduledScan(), settings[0].getActingUser(), settings[0].getOnlyScanNewOrEdited(),
                settings[0].getOnlyScanUnscanned())).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setSettings(@Context HttpServletRequest request, ScanSettings newSettings) {
        ConfluenceUser user = userAccessor.getExistingUserByKey(
                Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey()
        );
        if (!permissionManager.isConfluenceAdministrator(user))
            return Response.status(Response.Status.UNAUTHORIZED).build();
        // The acting user in the body is looked up by username, not by key, and must itself be a
        // Confluence administrator. Otherwise the request gets 400 before anything is written.
        if (!permissionManager.isConfluenceAdministrator(userAccessor.getUserByName(newSettings.getActingUser())))
            return Response.status(Response.Status.BAD_REQUEST).build();
        // This picks the same newest-row rule as getSettings, so reads and writes always target
        // the same row.
        SettingEntity[] settings = activeObjects.find(SettingEntity.class, Query.select().order("ID DESC").limit(1));
        if (settings.length == 0) return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        // All six fields and the save run in one transaction, so the row is updated as a whole.
        // The lambda returns the same entity, and the response echoes the values as stored rather
        // than the request body.
        SettingEntity settingEntity = activeObjects.executeInTransaction(() -> {
            settings[0].setRealTimeScan(newSettings.getRealTime());
            settings[0].setScheduledScan(newSettings.getScheduled());
            settings[0].setActingUser(newSettings.getActingUser());
            settings[0].setRealTimeScanPrevVersions(newSettings.getRealTimeScanPrevVersions());
            settings[0].setOnlyScanNewOrEdited(newSettings.getOnlyScanNewOrEdited());
            settings[0].setOnlyScanUnscanned(newSettings.getOnlyScanUnscanned());
            settings[0].save();
            return settings[0];
        });
        return Response.ok(new ScanSettings(settingEntity.getRealTimeScan(), settingEntity.getRealTimeScanPrevVersions(),
                settingEntity.getScheduledScan(), settingEntity.getActingUser(), settingEntity.getOnlyScanNewOrEdited(),
                settingEntity.getOnlyScanUnscanned())).build();
    }

    @GET
    @Path("/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStatus(@Context HttpServletRequest request) {
        ConfluenceUser user = userAccessor.getExistingUserByKey(
                Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey()
        );
        if (!permissionManager.isConfluenceAdministrator(user))
            return Response.status(Response.Status.UNAUTHORIZED).build();
        // The status object comes straight from AnalysisService, and its JSON shape is defined
        // there.
        return Response.ok(analysisService.getStatus()).build();
    }
}
