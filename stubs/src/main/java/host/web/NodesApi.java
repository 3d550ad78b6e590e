// Stand-in host: the cluster route. An administrator stops node n as a crash would with
// POST /rest/host/nodes/<n>/crash; the other nodes go on.
package host.web;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import host.HostCluster;
import host.content.Store;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/nodes")
public class NodesApi {

    private static final Logger log = LoggerFactory.getLogger(NodesApi.class);

    private final HostCluster cluster;
    private final Store store;

    public NodesApi(HostCluster cluster, Store store) {
        this.cluster = cluster;
        this.store = store;
    }

    /** The node stops from another thread, so that a node may be asked to stop itself. */
    @POST
    @Path("{n}/crash")
    public Response crash(@PathParam("n") int n) {
        if (!store.isAdministrator(AuthenticatedUserThreadLocal.get())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        new Thread(() -> {
            try {
                cluster.crash(n);
            } catch (Exception e) {
                log.error("Node {} could not be stopped", n, e);
            }
        }).start();
        return Response.accepted().build();
    }
}
