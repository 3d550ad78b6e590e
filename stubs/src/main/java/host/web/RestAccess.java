// Stand-in host: REST methods need a signed-in user (401 otherwise) unless they are marked
// @AnonymousAllowed or @UnrestrictedAccess.
package host.web;

import com.atlassian.plugins.rest.api.security.annotation.UnrestrictedAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.AnnotatedElement;

public class RestAccess implements ContainerRequestFilter {

    @Context
    private ResourceInfo resourceInfo;

    @Context
    private HttpServletRequest request;

    @Override
    public void filter(ContainerRequestContext context) {
        if (request.getRemoteUser() == null
                && !open(resourceInfo.getResourceMethod()) && !open(resourceInfo.getResourceClass())) {
            context.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
        }
    }

    private static boolean open(AnnotatedElement element) {
        return element != null && (element.isAnnotationPresent(AnonymousAllowed.class)
                || element.isAnnotationPresent(UnrestrictedAccess.class));
    }
}
