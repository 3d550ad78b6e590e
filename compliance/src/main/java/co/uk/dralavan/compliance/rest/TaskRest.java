/*
 * Exposes background tasks over REST. The admin-only endpoints search tasks, fetch one, cancel
 * one, page through its logs and create new ones. TaskDBService serves the reads,
 * TaskCancellationService cancels, and TaskManager creates tasks, wakes the task scanner and
 * reports whether the executor is busy. Most endpoints go through notConfluenceAdmin and answer
 * 403 on failure, and service exceptions become 400, 404 or 500 depending on type. The notify and
 * executor-busy endpoints carry annotations that allow access without login, and they do no user
 * lookup.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.exception.task.InvalidParamsException;
import co.uk.dralavan.compliance.exception.task.InvalidTaskTypeException;
import co.uk.dralavan.compliance.exception.task.NoSuchTaskException;
import co.uk.dralavan.compliance.json.task.TaskCreationJson;
import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.json.task.TaskLogJson;
import co.uk.dralavan.compliance.json.task.search.TaskSearchFilterJson;
import co.uk.dralavan.compliance.search.SearchResponse;
import co.uk.dralavan.compliance.service.task.TaskCancellationService;
import co.uk.dralavan.compliance.service.task.TaskDBService;
import co.uk.dralavan.compliance.task.TaskManager;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.api.security.annotation.UnrestrictedAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.user.UserManager;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Objects;

@Path("/task")
public class TaskRest {
    private final TaskCancellationService taskCancellationService;
    private final TaskDBService taskDBService;
    private final TaskManager taskManager;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final PermissionManager permissionManager;

    @Inject
    public TaskRest (TaskCancellationService taskCancellationService,
                     TaskDBService taskDBService, TaskManager taskManager, UserAccessor userAccessor,
                     UserManager userManager, PermissionManager permissionManager) {
        this.taskCancellationService = taskCancellationService;
        this.taskDBService = taskDBService;
        this.userAccessor = userAccessor;
        this.userManager = userManager;
        this.permissionManager = permissionManager;
        this.taskManager = taskManager;
    }

    @POST
    @Path("/search")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response search(@Context HttpServletRequest request,
                           @QueryParam("limit") @DefaultValue("25") int limit,
                           @QueryParam("cursor") String cursor,
                           TaskSearchFilterJson filterJson) {
        // The limit defaults to 25 when the query parameter is absent. The cursor is passed on
        // unchanged, and it is null when omitted.
        if (notConfluenceAdmin(request)) return Response.status(Response.Status.FORBIDDEN).build();
        SearchResponse<TaskJson> searchResponseJson = taskDBService.searchTasks(limit, cursor, filterJson, false);
        return Response.ok().entity(searchResponseJson).build();
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTask(@Context HttpServletRequest request,
                            @PathParam("id") int taskId) {
        // The permission check runs before the lookup, so a non-administrator cannot learn whether
        // a task id exists.
        if (notConfluenceAdmin(request)) return Response.status(Response.Status.FORBIDDEN).build();
        try {
            TaskJson task = taskDBService.getTask(taskId);
            // An unknown id gives 404. Any exception from the lookup becomes 500 with the
            // exception message as the body.
            if (task == null) return Response.status(Response.Status.NOT_FOUND).build();
            return Response.ok(task).build();
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    @PUT
    @Path("/cancel/{id}")
    public Response cancelTask( @Context HttpServletRequest request, @PathParam("id") int taskId) {
        if (notConfluenceAdmin(request)) return Response.status(Response.Status.FORBIDDEN).build();
        try {
            // Every failure from cancellation, whatever its cause, is reported as 500 with its
            // message. This method has no separate not-found status.
            taskCancellationService.cancelTask(taskId);
            return Response.ok().build();
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    @GET
    @Path("/log/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLogs(@Context HttpServletRequest request,
                            @PathParam("id") int taskId,
                            @QueryParam("expand") boolean expand,
                            @QueryParam("limit") @DefaultValue("25") int limit,
                            @QueryParam("cursor") String cursor) {
        if (notConfluenceAdmin(request)) return Response.status(Response.Status.FORBIDDEN).build();
        try {
            // No filter is passed, and expand defaults to false when the parameter is absent. The
            // service is expected to throw NoSuchTaskException for an unknown task id.
            SearchResponse<TaskLogJson> logSearchResponseJson = taskDBService
                    .searchTaskLogs(taskId, limit, cursor, null, expand, false);
            return Response.ok(logSearchResponseJson).build();
        } catch (NoSuchTaskException  e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addTask(@Context HttpServletRequest request, TaskCreationJson taskCreationJson) {
        // Here the user is resolved inline rather than through notConfluenceAdmin, because the
        // user's key is needed later as the creator.
        ConfluenceUser user = userAccessor.getExistingUserByKey(
                Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey()
        );
        // Unlike the other methods, this one tolerates a null user from getExistingUserByKey,
        // which falls through to 403.
        if (user != null && permissionManager.isConfluenceAdministrator(user)) {
            try {
                // The creator is recorded as the user key's string value, not the username.
                TaskJson taskJson = taskManager.addTask(taskCreationJson, user.getKey().getStringValue());
                return Response.ok(taskJson).build();
            } catch (InvalidParamsException | InvalidTaskTypeException e) {
                return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
            }
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @GET
    @Path("/notify")
    @AnonymousAllowed
    @UnrestrictedAccess
    public Response notifyNodeOfTask(@Context HttpServletRequest request) {
        // This only wakes the scanner. No user, body or task id is read, and the answer is an
        // empty 200.
        taskManager.notifyTaskScanner();
        return Response.ok().build();
    }

    @GET
    @Path("/executor-busy")
    @AnonymousAllowed
    @UnrestrictedAccess
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkTaskExecutorIsBusy(@Context HttpServletRequest request) {
        // The body is whatever isExecutorBusy returns, serialized as JSON.
        return Response.ok(taskManager.isExecutorBusy()).build();
    }

    /**
     * Returns true when the caller is not a Confluence administrator. An anonymous request throws
     * a NullPointerException from requireNonNull instead of returning true.
     */
    private boolean notConfluenceAdmin(HttpServletRequest request) {
        ConfluenceUser user = userAccessor.getExistingUserByKey(
                Objects.requireNonNull(userManager.getRemoteUser(request)).getUserKey()
        );
        return !permissionManager.isConfluenceAdministrator(user);
    }
}
