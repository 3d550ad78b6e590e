/*
 * Applies one classification level to many pages chosen by a CQL query, for Confluence
 * administrators only. validateRequest wraps the caller's query so it matches only pages, then
 * reports how many pages match or returns the search error. executeRequest wraps the query the
 * same way with a fixed id order and reads the global settings and levels once. It then walks the
 * results in batches of RESULTS_LIMIT, classifying each page with its own space's settings.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.json.level.BulkChangeRequest;
import co.uk.dralavan.compliance.json.level.LevelJson;
import co.uk.dralavan.compliance.json.request.VerificationResult;
import co.uk.dralavan.compliance.json.settings.GlobalSettingsJson;
import co.uk.dralavan.compliance.json.settings.SpaceSettingsPropertyJson;
import co.uk.dralavan.compliance.service.ClassificationService;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/bulk")
public class BulkChangeRest {

    /**
     * Batch size for each CQL search page in executeRequest, and also the step between batch
     * offsets.
     */
    public static final int RESULTS_LIMIT = 200;

    private static final Logger log = LoggerFactory.getLogger(BulkChangeRest.class);

    @ComponentImport
    private final CQLSearchService cqlSearchService;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final PermissionManager permissionManager;
    private final ClassificationService classificationService;

    @Inject
    public BulkChangeRest(CQLSearchService cqlSearchService, UserAccessor userAccessor, UserManager userManager, PermissionManager permissionManager,
                          ClassificationService classificationService) {
        this.cqlSearchService = cqlSearchService;
        this.userAccessor = userAccessor;
        this.userManager = userManager;
        this.permissionManager = permissionManager;
        this.classificationService = classificationService;
    }

    @POST
    @Path("/validate")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response validateRequest(final @Context HttpServletRequest context, BulkChangeRequest request) {

        ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(context)).getUserKey());
        // Non-administrators get 401 before the query is touched.
        if (!permissionManager.isConfluenceAdministrator(user)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        // The caller's CQL is narrowed to pages. For example, "space = DEV" becomes "type = page
        // AND (space = DEV)". This changes the body object in place.
        request.setCql("type = page AND (" + request.getCql() + ")");

        // Any exception from the count, such as one for unparsable CQL, still gets a 200 answer.
        // The VerificationResult carries false, the exception's message and a count of zero.
        try {
            int count = cqlSearchService.countContent(request.getCql());
            return Response.ok(new VerificationResult(true, "", count)).build();
        } catch (Exception e) {
            return Response.ok(new VerificationResult(false, e.getMessage(), 0)).build();
        }

    }

    @POST
    @Path("/execute")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response executeRequest(final @Context HttpServletRequest context, BulkChangeRequest request) {

        ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(context)).getUserKey());
        if (!permissionManager.isConfluenceAdministrator(user)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        // ORDER BY id fixes the result order, so the offsets used below point at the same pages
        // from one batch to the next.
        request.setCql("type = page AND (" + request.getCql() + ") ORDER BY id");
        // Global settings and the level list are read once and reused for every page in the run.
        GlobalSettingsJson settings = classificationService.getSettings();
        List<LevelJson> levels = classificationService.getLevels();

        // Another trace: exactly 400 matches give a start of 400, an empty first batch, then
        // batches at 200 and 0. No matches give a single search at 0.
        boolean isMore = true;
        // Batches are read from the last offset down to 0. A page that stops matching once it is
        // classified then shifts only offsets already read. Example: 450 matches give 400, 200, 0.
        int startAt = (cqlSearchService.countContent(request.getCql()) / RESULTS_LIMIT) * RESULTS_LIMIT;
        log.debug("Compliance for Confluence - Bulk Change: Starting Bulk Change");
        while (isMore) {
            // The space expansion is requested so that each result's space reference can be read
            // with get() below to find its key.
            PageResponse<Content> results = cqlSearchService.searchContent(request.getCql(), new SimplePageRequest(startAt, RESULTS_LIMIT), Expansion.combine("space"));
            log.debug("Compliance for Confluence - Bulk Change: Number of pages to classify - " + results.size() + ". Are there more: " + results.hasMore());
            for (Content result: results.getResults()) {
                log.debug("Compliance for Confluence - Bulk Change: Classifying \"" + result.getTitle() + "\"");
                long id = result.getId().asLong();
                String key = result.getSpaceRef().get().getKey();
                // Space settings are looked up per page from its space key, so pages from
                // different spaces are classified under their own space's settings, while the
                // level comes from the request.
                SpaceSettingsPropertyJson spaceSettings = classificationService.getSpaceSettings(key);
                classificationService.performClassification(id, user, request.getLevel(), spaceSettings, levels, settings, false);
            }

            // The batch at offset 0 is the last one.
            isMore = startAt > 0;
            // isMore is set from the offset just read, so when that offset was 0 the loop stops
            // even though startAt goes negative here.
            startAt -= RESULTS_LIMIT;
        }
        log.debug("Compliance for Confluence - Bulk Change: Completed");

        // The empty 200 response is sent only after every batch is processed, so the caller waits
        // for the whole run.
        return Response.ok().build();

    }

}
