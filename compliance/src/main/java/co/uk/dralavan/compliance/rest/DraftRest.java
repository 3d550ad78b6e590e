/*
 * Exposes a JAX-RS resource at /drafts that records a classification level on a Confluence draft
 * as a label named classification-<n> and reads it back. The POST handler finds the draft, checks
 * that the current user may edit it, removes any existing numeric classification labels and
 * attaches the label for the requested level. The GET handler returns the number from the first
 * such label it finds. The label name is the only state the two handlers share.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.json.request.DraftRequestJson;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.DraftsTransitionHelper;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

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

@Path("/drafts")
public class DraftRest {
    @ComponentImport
    private final LabelManager labelManager;
    @ComponentImport
    private final DraftsTransitionHelper draftsTransitionHelper;
    @ComponentImport
    private final PermissionManager permissionManager;

    @Inject
    public DraftRest(LabelManager labelManager, DraftsTransitionHelper draftsTransitionHelper, PermissionManager permissionManager){
        this.labelManager = labelManager;
        this.draftsTransitionHelper = draftsTransitionHelper;
        this.permissionManager = permissionManager;
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response addDraft(@Context HttpServletRequest request, DraftRequestJson draftRequestJson) {
        // The level becomes the numeric suffix of the label, so level 2 yields classification-2.
        long draftId = draftRequestJson.getDraftId();
        int levelId = draftRequestJson.getLevel();

        ContentEntityObject draft = draftsTransitionHelper.getDraft(draftId);
        if (draft != null){
            // A missing draft gives 400 with no permission check, while an existing draft that the
            // user cannot edit gives 403.
            if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, draft)) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            for (Label label : draft.getLabels()){
                // A label counts as a classification when its name contains the prefix and what is
                // left after removing it is an integer, which may be negative: classification-3
                // and classification--1 match, but classification-high does not. Clearing these
                // labels first means only the new level label is added below.
                if (label.getName().contains("classification-") && label.getName().replace("classification-", "").matches("-?\\d+")){
                    labelManager.removeLabel(draft, label);
                }
            }

            // An existing label with this name is reused, so repeated requests for the same level
            // do not create duplicate labels.
            Label label = labelManager.getLabel(String.format("classification-%d", levelId));
            if (label == null){
                label = labelManager.createLabel(new Label(String.format("classification-%d", levelId)));
            }
            labelManager.addLabel(draft, label);
            return Response.ok().build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    @GET
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDraft(@Context HttpServletRequest request, @QueryParam("shareId") long draftId) {

        // The draft id comes from the shareId query parameter.
        ContentEntityObject draft = draftsTransitionHelper.getDraft(draftId);
        if (draft != null){
            for (Label label : draft.getLabels()) {
                // The method returns on the first matching label, so a missing draft or a draft
                // with no classification label falls through to 404.
                if (label.getName().contains("classification-") && label.getName().replace("classification-", "").matches("-?\\d+")){
                    String classificationIdString = label.getName().replace("classification-", "");
                    int classificationIdInt = Integer.parseInt(classificationIdString);
                    // The response reuses the request type and echoes the draft id together with
                    // the parsed level.
                    return Response.ok(new DraftRequestJson(draftId, classificationIdInt)).build();
                }
            }
        }

        return Response.status(Response.Status.NOT_FOUND).build();
    }
}
