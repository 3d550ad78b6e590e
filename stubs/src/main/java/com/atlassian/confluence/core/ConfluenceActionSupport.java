// Stand-in for the host's base of web actions: the default action result.
package com.atlassian.confluence.core;

public class ConfluenceActionSupport {
    public String doDefault() throws Exception {
        return "input";
    }
}
