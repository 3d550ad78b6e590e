// Stand-in for the host REST API's global settings.
package com.atlassian.confluence.api.model.settings;

public class GlobalSettings {
    private final String baseUrl;

    public GlobalSettings(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
