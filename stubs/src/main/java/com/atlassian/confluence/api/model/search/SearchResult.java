// Stand-in for the host REST API's single search result (a content or a space).
package com.atlassian.confluence.api.model.search;

public class SearchResult {
    private final Object entity;
    private final String title;

    public SearchResult(Object entity, String title) {
        this.entity = entity;
        this.title = title;
    }

    public Object getEntity() {
        return entity;
    }

    public String getTitle() {
        return title;
    }
}
