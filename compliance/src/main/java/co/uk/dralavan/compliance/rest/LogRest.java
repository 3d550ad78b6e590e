/*
 * Serves two GET endpoints under /log that hand data from LogService back as the response entity.
 * Each method first turns the request's remote user into a ConfluenceUser and checks administrator
 * permission, and only then calls LogService, so a rejected caller triggers no log read. The two
 * methods share no state beyond the injected services.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.service.LogService;

import com.atlassian.annotations.PublicApi;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Objects;

/**
 * Log endpoints for Confluence administrators. Non-administrators get 401, and an anonymous
 * request fails with a NullPointerException from requireNonNull.
 */
@Path("/log")
@PublicApi
public class LogRest {

    @ComponentImport
    private final PermissionManager permissionManager;

    @ComponentImport
    private final UserManager userManager;

    @ComponentImport
    private final UserAccessor userAccessor;

    private final LogService logService;

    @Inject
    public LogRest(final LogService logService, final PermissionManager permissionManager, final UserManager userManager,
                   final UserAccessor userAccessor) {
        this.logService = logService;
        this.permissionManager = permissionManager;
        this.userManager = userManager;
        this.userAccessor = userAccessor;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLogs(@Context HttpServletRequest request) {
        // SAL's UserManager supplies only a user key, so UserAccessor is needed to get the
        // ConfluenceUser that the permission check takes.
        final ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());
        if (!permissionManager.isConfluenceAdministrator(user)) {
            // The 401 response carries no body.
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Passes 1000 as the limit to LogService.
        return Response.ok(logService.getLogs(1000)).build();
    }

    @GET
    @Path("/actionLog")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getActionLogs(@Context HttpServletRequest request, @QueryParam("actionId") Integer actionId) {
        // This is the same check as in getLogs. It runs before actionId is looked at, so a
        // non-administrator gets 401 whether or not an actionId is given.
        final ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());
        if (!permissionManager.isConfluenceAdministrator(user)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // With an actionId, returns that action's log. Without one, returns action logs using the
        // same limit of 1000.
        if (actionId != null) {
            return Response.ok(logService.getActionLog(actionId)).build();
        } else {
            return Response.ok(logService.getActionLogs(1000)).build();
        }
    }
}
