// Stand-in for the host's description of its database.
package com.atlassian.confluence.status.service.systeminfo;

public class DatabaseInfo {
    private final String dialect;
    private final String url;

    public DatabaseInfo(String dialect, String url) {
        this.dialect = dialect;
        this.url = url;
    }

    public String getDialect() {
        return dialect;
    }

    public String getUrl() {
        return url;
    }
}
