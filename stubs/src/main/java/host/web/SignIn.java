// Stand-in host: HTTP Basic sign-in against the seed's users. A signed-in request carries the
// user name as its remote user and sets the thread's authenticated user; wrong credentials are
// refused with 401; a request without credentials goes on as anonymous. The content changes a
// request makes publish their events on the node that serves it.
package host.web;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;

import host.content.Store;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

public class SignIn implements Filter {

    private final Store store;
    private final EventPublisher events;

    public SignIn(Store store, EventPublisher events) {
        this.store = store;
        this.events = events;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        store.bindPublisher(events);
        String header = request.getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            chain.doFilter(req, res);
            return;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        String name = colon < 0 ? credentials : credentials.substring(0, colon);
        ConfluenceUser user = store.user(name);
        if (user == null || colon < 0 || !store.checkPassword(name, credentials.substring(colon + 1))) {
            HttpServletResponse response = (HttpServletResponse) res;
            response.setHeader("WWW-Authenticate", "Basic realm=\"host\"");
            response.sendError(401);
            return;
        }
        AuthenticatedUserThreadLocal.set(user);
        try {
            chain.doFilter(new HttpServletRequestWrapper(request) {
                @Override
                public String getRemoteUser() {
                    return user.getName();
                }

                @Override
                public Principal getUserPrincipal() {
                    return user::getName;
                }
            }, res);
        } finally {
            AuthenticatedUserThreadLocal.reset();
        }
    }
}
