package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.json.request.DraftRequestJson;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.DraftsTransitionHelper;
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

    @Inject
    public DraftRest(LabelManager labelManager, DraftsTransitionHelper draftsTransitionHelper){
        this.labelManager = labelManager;
        this.draftsTransitionHelper = draftsTransitionHelper;
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response addDraft(@Context HttpServletRequest request, DraftRequestJson draftRequestJson) {
        long draftId = draftRequestJson.getDraftId();
        int levelId = draftRequestJson.getLevel();

        ContentEntityObject draft = draftsTransitionHelper.getDraft(draftId);
        if (draft != null){
            for (Label label : draft.getLabels()){
                if (label.getName().contains("classification-")){
                    labelManager.removeLabel(draft, label);
                }
            }

            Label label = labelManager.getLabel(String.format("classification-%d", levelId));
            if (label == null){
                label = labelManager.createLabel(new Label(String.format("classification-%d", levelId)));
            }
            labelManager.addLabel(draft, label);
            return Response.ok().build();
        } else {
            return Response.status(400).build();
        }
    }

    @GET
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDraft(@Context HttpServletRequest request, @QueryParam("shareId") long draftId) {

        ContentEntityObject draft = draftsTransitionHelper.getDraft(draftId);
        if (draft != null){
            for (Label label : draft.getLabels()) {
                if (label.getName().contains("classification-")){
                    String classificationIdString = label.getName().replace("classification-", "");
                    int classificationIdInt = Integer.parseInt(classificationIdString);
                    return Response.ok(new DraftRequestJson(draftId, classificationIdInt)).build();
                }
            }
        }

        return Response.status(404).build();
    }
}
