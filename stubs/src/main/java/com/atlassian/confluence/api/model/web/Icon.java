// Stand-in for the host REST API's icon (path of an image).
package com.atlassian.confluence.api.model.web;

public class Icon {
    private final String path;

    public Icon(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
