// Stand-in for the host's global settings.
package com.atlassian.confluence.setup.settings;

public class Settings {
    private String baseUrl;

    public Settings(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
