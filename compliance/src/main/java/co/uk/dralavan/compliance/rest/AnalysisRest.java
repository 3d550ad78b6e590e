/*
 * Serves the compliance analysis endpoints under /analysis. getResultsForPage resolves the calling
 * user and checks view permission on the requested page. It then returns the stored
 * ExtractionResult rows for that page version, mapped to JSON through AnalysisResultJson.
 * runMaintenanceScan is for Confluence administrators only: it runs the analysis service's
 * maintenance pass inline and then queues a sensitive data scan task through TaskManager. Both
 * read the caller from the HTTP request, so a call with no remote user makes
 * Objects.requireNonNull throw instead of returning a status.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.entity.analysis.ExtractionResult;
import co.uk.dralavan.compliance.exception.task.InvalidParamsException;
import co.uk.dralavan.compliance.exception.task.InvalidTaskTypeException;
import co.uk.dralavan.compliance.json.analysis.AnalysisResultJson;
import co.uk.dralavan.compliance.json.task.TaskCreationJson;
import co.uk.dralavan.compliance.json.task.TaskTypeEnum;
import co.uk.dralavan.compliance.json.task.params.SensitiveDataScanParams;
import co.uk.dralavan.compliance.service.AnalysisService;
import co.uk.dralavan.compliance.task.TaskManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.google.gson.Gson;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.Objects;

@Path("/analysis")
public class AnalysisRest {

    /**
     * Host services are imported with the Spring scanner's ComponentImport annotation, while the
     * last two fields are injected without it.
     */
    @ComponentImport
    private final ActiveObjects activeObjects;
    @ComponentImport
    private final SpaceManager spaceManager;
    @ComponentImport
    private final PageManager pageManager;
    @ComponentImport
    private final PermissionManager permissionManager;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final UserAccessor userAccessor;
    private final AnalysisService analysisService;
    private final TaskManager taskManager;

    @Inject
    public AnalysisRest(ActiveObjects activeObjects, SpaceManager spaceManager, PageManager pageManager, PermissionManager permissionManager, UserManager userManager, UserAccessor userAccessor,
                        AnalysisService analysisService, TaskManager taskManager) {
        this.activeObjects = activeObjects;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.userManager = userManager;
        this.userAccessor = userAccessor;
        this.analysisService = analysisService;
        this.taskManager = taskManager;
    }

    @GET
    @Path("/page")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getResultsForPage(final @Context HttpServletRequest request, final @QueryParam("pid") long pid, final @QueryParam("all") @DefaultValue("false") boolean all) {

        ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());

        // An unknown page ID answers 400, and a user without view permission on the page answers
        // 401; nothing is read from the store in either case.
        Page page = pageManager.getPage(pid);
        if (page == null) {
            return Response.status(Status.BAD_REQUEST).build();
        } else {
            if (!permissionManager.hasPermission(user, Permission.VIEW, page)) {
                return Response.status(Status.UNAUTHORIZED).build();
            }
        }

        // version is the number of the page object that pid names, which can be a historical
        // version, while pageId is always the ID of the latest version. Results for all versions
        // are therefore stored under the latest ID and told apart by PAGE_VERSION: asking for
        // version 3 of a page now at version 5 queries the latest ID with version 3.
        int version = page.getVersion();
        long pageId = page.getLatestVersion().getId();

        // A historical version shows all of its results, the current one only the active ones
        // unless all is asked for.
        boolean allResults = all || version != page.getLatestVersion().getVersion();

        if (allResults) {
            return Response.ok(AnalysisResultJson.mapAll(spaceManager, pageManager, activeObjects.find(ExtractionResult.class, "PAGE_ID = ? AND PAGE_VERSION = ?", pageId, version))).build();
        } else {
            // Only rows whose ACTIVE column is true are returned on this branch.
            return Response.ok(AnalysisResultJson.mapAll(spaceManager, pageManager, activeObjects.find(ExtractionResult.class, "PAGE_ID = ? AND PAGE_VERSION = ? AND ACTIVE = ?", pageId, version, true))).build();
        }
    }

    @POST
    @Path("/maintenance")
    public Response runMaintenanceScan(final @Context HttpServletRequest request) throws InvalidParamsException, InvalidTaskTypeException {

        ConfluenceUser user = userAccessor.getExistingUserByKey(Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey());
        // Only a resolved Confluence administrator may run the scan; anyone else gets 401 before
        // any work starts.
        if (user == null || !permissionManager.isConfluenceAdministrator(user)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        // The maintenance pass runs synchronously in this request, before the scan task is queued,
        // so the response waits for it to finish.
        analysisService.processMaintenanceScan();

        SensitiveDataScanParams params = new SensitiveDataScanParams(true);
        // The scan parameters travel as a JSON string inside TaskCreationJson, typed by the enum
        // constant's name, and the task is recorded against the administrator's user key.
        TaskCreationJson taskCreationJson = new TaskCreationJson(TaskTypeEnum.SENSITIVE_DATA_SCAN.name(), new Gson().toJson(params));
        taskManager.addTask(taskCreationJson, user.getKey().getStringValue());

        return Response.ok().build();

    }

}
