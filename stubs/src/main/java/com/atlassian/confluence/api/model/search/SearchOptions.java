// Stand-in for the host REST API's search options (the plugin sets none).
package com.atlassian.confluence.api.model.search;

public class SearchOptions {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public SearchOptions build() {
            return new SearchOptions();
        }
    }
}
