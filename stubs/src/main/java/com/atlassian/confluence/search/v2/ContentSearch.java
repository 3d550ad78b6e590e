// Stand-in for the host's content search. The host counts the hits, so the sort is not kept.
package com.atlassian.confluence.search.v2;

public class ContentSearch implements ISearch {
    private final SearchQuery query;

    public ContentSearch(SearchQuery query, SearchSort sort) {
        this.query = query;
    }

    public SearchQuery getQuery() {
        return query;
    }
}
