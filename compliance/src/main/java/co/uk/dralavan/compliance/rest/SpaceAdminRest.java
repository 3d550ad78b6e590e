/*
 * Tells the logged-in user whether they hold ADMINISTER permission on the space given by the
 * spaceKey query parameter. The answer is a one-field JSON object. The method asks about the
 * caller only, so it needs no administrator gate of its own.
 */
package co.uk.dralavan.compliance.rest;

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

import java.util.Objects;

@Path("/spaceAdmin")
public class SpaceAdminRest {
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final PermissionManager permissionManager;
    @ComponentImport
    private final SpaceManager spaceManager;

    @Inject
    public SpaceAdminRest(UserAccessor userAccessor, UserManager userManager,
                          PermissionManager permissionManager,
                          SpaceManager spaceManager) {
        this.userAccessor = userAccessor;
        this.userManager = userManager;
        this.permissionManager = permissionManager;
        this.spaceManager = spaceManager;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkIfSpaceAdmin(@Context HttpServletRequest request, @QueryParam("spaceKey") String spaceKey) {
        // An anonymous request makes requireNonNull throw a NullPointerException, so it gets no
        // JSON answer.
        ConfluenceUser user = userAccessor.getExistingUserByKey(
                Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey()
        );
        // This is the space-level ADMINISTER permission, checked against the space found by key.
        // It is not the global Confluence administrator check.
        boolean isSpaceAdmin = permissionManager.hasPermission(user, Permission.ADMINISTER, spaceManager.getSpace(spaceKey));
        // The JSON is built by hand. The boolean concatenates as true or false, so the body is
        // valid JSON, for example {"isSpaceAdmin": true}.
        String json = "{\"isSpaceAdmin\": " + isSpaceAdmin + "}";
        return Response.ok(json, MediaType.APPLICATION_JSON).build();
    }


}
