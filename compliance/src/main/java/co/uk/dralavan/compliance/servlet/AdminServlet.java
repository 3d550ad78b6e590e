/*
 * Serves the compliance admin page, rendered from a Velocity template, only to an authenticated
 * administrator who holds a web sudo session.
 */
package co.uk.dralavan.compliance.servlet;

import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AdminServlet extends HttpServlet {

    @ComponentImport
    private final WebSudoManager webSudoManager;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final VelocityHelperService velocityHelperService;

    @Inject
    public AdminServlet(WebSudoManager webSudoManager, UserManager userManager, VelocityHelperService velocityHelperService) {
        this.webSudoManager = webSudoManager;
        this.userManager = userManager;
        this.velocityHelperService = velocityHelperService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Anonymous requests get 401 before any admin or web sudo check is made.
        if (request.getRemoteUser() == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            try {
                // A logged-in user who is not an admin gets 403, and the return stops any
                // rendering.
                if (!userManager.isAdmin(userManager.getRemoteUserKey(request))) {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
                // Throws WebSudoSessionException when the request has no web sudo session. That
                // jumps to the outer catch before the content type is set or anything is written.
                webSudoManager.willExecuteWebSudoRequest(request);
                response.setContentType("text/html;charset=utf-8");
                // The template is rendered with an empty parameter map.
                Map<String,Object> params = new HashMap<>();
                try {
                    response.getWriter().write(velocityHelperService.getRenderedTemplate("/templates/display/admin/compliance-page.vm", params));
                } catch (IOException e) {
                    // A failure while writing the rendered page becomes a 500.
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            } catch (WebSudoSessionException wes){
                // Hands the request and response to the web sudo manager, which deals with a
                // request that lacks a web sudo session.
                webSudoManager.enforceWebSudoProtection(request, response);
            }
        }
    }
}
