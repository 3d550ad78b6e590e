// Stand-in host: WebSudo. A signed-in request counts as a WebSudo session; an anonymous one is
// refused with 401.
package host.web;

import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UncheckedIOException;

public class WebSudo implements WebSudoManager {

    @Override
    public void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException {
        if (request.getRemoteUser() == null) {
            throw new WebSudoSessionException("No WebSudo session");
        }
    }

    @Override
    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Sends a bare 401 rather than sending the user to the WebSudo sign-in page, as SAL
            // host implementations do.
            response.sendError(401);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
