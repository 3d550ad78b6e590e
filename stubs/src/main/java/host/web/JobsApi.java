// Stand-in host: the scheduled-jobs route. An administrator runs one job config's runner now with
// POST /rest/host/jobs/<job config key> and reads its outcome.
package host.web;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.scheduler.JobRunnerResponse;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import host.content.Store;
import host.platform.Scheduler;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/jobs")
@Produces(MediaType.APPLICATION_JSON)
public class JobsApi {

    private final Scheduler scheduler;
    private final Store store;

    public JobsApi(Scheduler scheduler, Store store) {
        this.scheduler = scheduler;
        this.store = store;
    }

    @POST
    @Path("{key}")
    public Response run(@PathParam("key") String key) {
        if (!store.isAdministrator(AuthenticatedUserThreadLocal.get())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // The job runs as the scheduler runs it: with no signed-in user on the thread.
        AuthenticatedUserThreadLocal.reset();
        JobRunnerResponse response = scheduler.run(key);
        if (response == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        ObjectNode json = new ObjectMapper().createObjectNode()
                .put("outcome", response.getRunOutcome().name())
                .put("message", response.getMessage());
        return Response.ok(json).build();
    }
}
