/*
 * Provides administrator endpoints at /externalapi to create, update and read the configuration
 * used for calls to an external API, and a further endpoint that sends a request through the
 * service. The configuration handlers resolve the caller, require Confluence administrator rights
 * and delegate to ExternalAPIService, returning only read-only views of the stored configuration.
 * The request endpoint forwards its body to the same service and maps the service's failures onto
 * HTTP responses.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.exception.externalapi.ExternalAPIResponseException;
import co.uk.dralavan.compliance.json.externalapi.ExternalAPIConfigJson;
import co.uk.dralavan.compliance.json.externalapi.ExternalAPIConfigPayload;
import co.uk.dralavan.compliance.json.externalapi.ExternalAPIConfigReadOnly;
import co.uk.dralavan.compliance.json.externalapi.ExternalAPIRequest;
import co.uk.dralavan.compliance.service.externalapi.ExternalAPIService;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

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

import java.security.GeneralSecurityException;
import java.util.Objects;

@Path ("/externalapi")
public class ExternalAPIConfigRest {
    @ComponentImport
    private final PermissionManager permissionManager;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final UserAccessor userAccessor;

    private final ExternalAPIService externalAPIService;


    @Inject
    public ExternalAPIConfigRest(PermissionManager permissionManager,
                                 UserManager userManager,
                                 UserAccessor userAccessor,
                                 ExternalAPIService externalAPIService){
        this.permissionManager = permissionManager;
        this.userManager = userManager;
        this.userAccessor = userAccessor;
        this.externalAPIService = externalAPIService;
    }

    @POST
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response updateConfig(@Context HttpServletRequest request, ExternalAPIConfigPayload payload){
        // A request with no remote user makes requireNonNull throw a NullPointerException, and a
        // caller who is not an administrator receives 401 rather than 403.
        ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());
        if (!permissionManager.isConfluenceAdministrator(user)){
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            // One endpoint serves both cases: an existing configuration is updated from the
            // payload, and otherwise a new one is created. Both paths return the read-only form,
            // so the response has the same shape either way.
            if (externalAPIService.hasBeenConfigured()){
                ExternalAPIConfigReadOnly config = externalAPIService.updateAuthConfigReadOnly(payload);
                return Response.ok(config).build();
            } else {
                ExternalAPIConfigJson config  = externalAPIService.createConfig(payload);
                return Response.ok(config.toReadOnly()).build();
            }
        } catch (GeneralSecurityException e){
            // A GeneralSecurityException from either path becomes a 500 whose body is the
            // exception message.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    @GET
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getConfig(@Context HttpServletRequest request){
        ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());
        if (!permissionManager.isConfluenceAdministrator(user)){
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        ExternalAPIConfigReadOnly config = externalAPIService.getAuthConfigReadOnly();
        // A 404 means no configuration has been saved yet, which a client can tell apart from a
        // server error.
        if (config == null){
            return Response.status(Response.Status.NOT_FOUND).build();
        } else {
            return Response.ok(externalAPIService.getAuthConfigReadOnly()).build();
        }
    }

    // This handler takes no servlet request and does no user or permission check of its own,
    // unlike the configuration handlers.
    @POST
    @Path ("/request")
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response sendRestRequest(ExternalAPIRequest request){
        try {
            return Response.ok(externalAPIService.runExternalAPIRequest(request)).build();
        } catch (ExternalAPIResponseException e){
            // An error response from the external API is passed through: its status code becomes
            // the status of this response, its message goes into the API-ERROR-MESSAGE header and
            // its body becomes the entity, so a remote 404 reaches the caller as a 404.
            return Response.status(e.getStatusCode())
                    .header("API-ERROR-MESSAGE", e.getMessage())
                    .entity(e.getResponseBody())
                    .build();
        } catch (Exception e){
            // Any other exception, checked or unchecked, becomes a 500 that carries only the
            // exception message.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }
}
