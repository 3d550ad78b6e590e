// Stand-in for the host REST API's search context (the plugin sets none).
package com.atlassian.confluence.api.model.search;

public class SearchContext {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public SearchContext build() {
            return new SearchContext();
        }
    }
}
