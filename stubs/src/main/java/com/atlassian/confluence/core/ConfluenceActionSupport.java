// Stand-in for the host's base of web actions: the signed-in user and the default action result.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

public class ConfluenceActionSupport {
    public static final String INPUT = "input";

    public String doDefault() throws Exception {
        return INPUT;
    }

    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }
}
