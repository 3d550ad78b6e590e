// Stand-in for the host REST API's plain page of results: a list and whether more follow.
package com.atlassian.confluence.api.model.pagination;

import java.util.List;

public class PageResponseImpl<T> implements PageResponse<T> {
    private final List<T> results;
    private final boolean hasMore;

    public PageResponseImpl(List<T> results, boolean hasMore) {
        this.results = List.copyOf(results);
        this.hasMore = hasMore;
    }

    @Override
    public List<T> getResults() {
        return results;
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public int size() {
        return results.size();
    }
}
