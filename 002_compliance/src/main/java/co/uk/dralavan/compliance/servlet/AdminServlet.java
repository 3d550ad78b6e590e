package co.uk.dralavan.compliance.servlet;

import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the compliance admin page only to logged-in system administrators who are inside a
 * WebSudo session.
 */
public class AdminServlet extends HttpServlet {
    @ComponentImport
    private final WebSudoManager webSudoManager;

    @ComponentImport
    private final UserManager userManager;

    @ComponentImport
    private final VelocityHelperService velocityHelperService;

    @Inject
    public AdminServlet(WebSudoManager webSudoManager,
                        UserManager userManager,
                        VelocityHelperService velocityHelperService) {
        this.webSudoManager = webSudoManager;
        this.userManager = userManager;
        this.velocityHelperService = velocityHelperService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Anonymous requests get 401 here, so the user-key lookup below only ever runs for a
        // logged-in user.
        if(request.getRemoteUser() == null){
            //If user not logged in, send unauthorized
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            try{
                // Non-admins get 403 before the WebSudo check, so they are never sent to the
                // WebSudo login page.
                if(!userManager.isSystemAdmin(userManager.getRemoteUserKey(request))){
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
                //If the incoming request is not part of websudo session, the following line throws WebSudoSessionException and
                //the request is re-directed to websudo login page
                webSudoManager.willExecuteWebSudoRequest(request);
                // Set before getWriter() so the writer encodes the page as UTF-8.
                response.setContentType("text/html;charset=utf-8");
                // The template is rendered with an empty context.
                Map<String, Object> params = new HashMap<String, Object>();
                try {
                    response.getWriter().write(velocityHelperService.getRenderedTemplate("/templates/display/admin/compliance-page.vm", params));
                } catch (IOException e) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }catch (WebSudoSessionException wes) {
                //this is where the re-direct to websudo authentication occurs.
                webSudoManager.enforceWebSudoProtection(request, response);
            }
        }
    }
}
