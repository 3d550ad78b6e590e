// Stand-in for the host's content search.
package com.atlassian.confluence.search.v2;

public class ContentSearch implements ISearch {
    private final SearchQuery query;
    private final SearchSort sort;

    public ContentSearch(SearchQuery query, SearchSort sort) {
        this.query = query;
        this.sort = sort;
    }

    @Override
    public SearchQuery getQuery() {
        return query;
    }

    @Override
    public SearchSort getSort() {
        return sort;
    }
}
