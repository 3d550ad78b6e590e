/*
 * Lets a user who holds SETSPACEPERMISSIONS in a space clear that space's entry in
 * SpaceSettingsCache, through a GET with a spaceKey query parameter. Every other outcome,
 * including an unknown key, returns 401.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.cache.SpaceSettingsCache;

import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Objects;

@Path("/invalidate-space")
public class InvalidateSpaceCacheRest {

    @ComponentImport
    private final SpacePermissionManager spacePermissionManager;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final SpaceManager spaceManager;
    private final SpaceSettingsCache spaceSettingsCache;

    @Inject
    public InvalidateSpaceCacheRest(
            UserManager userManager,
            UserAccessor userAccessor,
            SpaceManager spaceManager,
            SpacePermissionManager spacePermissionManager,
            SpaceSettingsCache spaceSettingsCache
    ) {
        this.userManager = userManager;
        this.userAccessor = userAccessor;
        this.spaceManager = spaceManager;
        this.spacePermissionManager = spacePermissionManager;
        this.spaceSettingsCache = spaceSettingsCache;
    }

    @GET
    public Response invalidateSpaceCache(
            final @Context HttpServletRequest request,
            final @QueryParam("spaceKey") String spaceKey
    ) {

        UserProfile userProfile = userManager.getRemoteUser(request);
        // requireNonNull throws NullPointerException if the request carries no remote user, before
        // the space is looked up.
        ConfluenceUser requester = userAccessor.getExistingUserByKey((Objects.requireNonNull(userProfile)).getUserKey());
        Space space = spaceManager.getSpace(spaceKey);

        // SETSPACEPERMISSIONS is Confluence's space-administration permission. A null space
        // short-circuits before the permission check is made.
        if (
                space != null &&
                    spacePermissionManager.hasPermission(
                            "SETSPACEPERMISSIONS",
                            space,
                            requester
                    )
        ) {
            // Reached only after both checks pass, so a request that is refused leaves the cache
            // untouched.
            this.spaceSettingsCache.invalidateCache(spaceKey);
            return Response.ok().build();
        }

        // An unknown space and a missing permission are answered identically with 401, so the
        // caller cannot tell them apart.
        return Response.status(Response.Status.UNAUTHORIZED).build();

    }
}
