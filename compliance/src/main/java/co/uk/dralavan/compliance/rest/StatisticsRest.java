/*
 * Returns compliance statistics from StatisticsService. Without a spaceKey it returns them for the
 * whole instance, which needs a Confluence administrator. With a spaceKey it returns them for that
 * one space, which needs that space's ADMINISTER permission. The caller is resolved from the SAL
 * remote user before either branch.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.service.StatisticsService;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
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

import java.util.Collections;
import java.util.Objects;

@Path("/statistics")
public class StatisticsRest {
    @ComponentImport
    private final SpaceManager spaceManager;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final PermissionManager permissionManager;
    private final StatisticsService statisticsService;

    @Inject
    public StatisticsRest(SpaceManager spaceManager, UserAccessor userAccessor, UserManager userManager,
                          PermissionManager permissionManager, StatisticsService statisticsService) {
        this.spaceManager = spaceManager;
        this.userAccessor = userAccessor;
        this.userManager = userManager;
        this.permissionManager = permissionManager;
        this.statisticsService = statisticsService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStatistics(@Context HttpServletRequest request,
                                  @QueryParam("spaceKey") String spaceKey) {
        // An anonymous request makes requireNonNull throw a NullPointerException before any
        // permission check.
        ConfluenceUser user = userAccessor.getExistingUserByKey(
                Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey()
        );
        // Leaving out the spaceKey parameter selects the instance-wide view. A non-administrator
        // gets 401 there.
        if (spaceKey == null) {
            if (!permissionManager.isConfluenceAdministrator(user)) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }
            return Response.ok(statisticsService.getAllStatistics()).build();
        }
        // The space-level check answers 403, unlike the 401 of the global branch.
        if (!permissionManager.hasPermission(user, Permission.ADMINISTER, spaceManager.getSpace(spaceKey)))
            return Response.status(Response.Status.FORBIDDEN).build();
        // The single space's statistics are wrapped in a one-element list, so this branch always
        // answers with a JSON array.
        return Response.ok(Collections.singletonList(statisticsService.getStatistics(spaceKey))).build();
    }
}
