/*
 * Exposes a JAX-RS resource under /whitelist that lets Confluence administrators list, add and
 * remove whitelist entries held by WhitelistService. Each handler first resolves the calling user
 * from the request through UserManager and UserAccessor, then checks administrator rights with
 * PermissionManager, and returns 401 before touching the service if that check fails. Created
 * items are converted to WhitelistFullJson with the space and page managers before they are
 * returned, while the list and delete results go back without mapping.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.json.capture.WhitelistFullJson;
import co.uk.dralavan.compliance.json.capture.WhitelistJson;
import co.uk.dralavan.compliance.service.WhitelistService;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Objects;

@Path("/whitelist")
public class WhitelistRest {

    @ComponentImport
    private final PermissionManager permissionManager;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final SpaceManager spaceManager;
    @ComponentImport
    private final PageManager pageManager;
    private final WhitelistService whitelistService;

    @Inject
    public WhitelistRest(WhitelistService whitelistService, PermissionManager permissionManager, UserManager userManager, UserAccessor userAccessor, SpaceManager spaceManager, PageManager pageManager) {
        this.whitelistService = whitelistService;
        this.permissionManager = permissionManager;
        this.userManager = userManager;
        this.userAccessor = userAccessor;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
    }

    @GET
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getWhitelist(@Context HttpServletRequest request){
        // requireNonNull throws a NullPointerException when the request has no remote user, so an
        // anonymous call ends in an exception rather than the 401 response below; the same lookup
        // opens every handler here.
        ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());
        if(!permissionManager.isConfluenceAdministrator(user)){
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // The service result is written straight into the response, with no mapping step as in
        // create.
        return Response.ok(whitelistService.getWhitelist()).build();
    }
    
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response createWhitelist(@Context HttpServletRequest request, WhitelistJson whitelistJson){
    	ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());
        if(!permissionManager.isConfluenceAdministrator(user)){
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // Space, page and text from the request body are passed to the service in that order, and
        // the stored item is then mapped with spaceManager and pageManager so the response is a
        // WhitelistFullJson rather than the raw item.
        return Response.ok(WhitelistFullJson.map(whitelistService.createWhitelistItem(whitelistJson.getSpace(), whitelistJson.getPage(), whitelistJson.getText()), spaceManager, pageManager)).build();
    }
    @DELETE
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteWhitelist(@Context HttpServletRequest request, @QueryParam("id") Integer id) {
    	ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());
        if(!permissionManager.isConfluenceAdministrator(user)){
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        whitelistService.deleteWhitelistItem(id);
        return Response.ok(id).build();
    }
}
