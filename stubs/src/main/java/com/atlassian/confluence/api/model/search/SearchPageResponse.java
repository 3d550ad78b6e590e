// Stand-in for the host REST API's page of search results, with the total match count.
package com.atlassian.confluence.api.model.search;

import com.atlassian.confluence.api.model.pagination.PageResponseImpl;

import java.util.List;

public class SearchPageResponse<T> extends PageResponseImpl<T> {
    private final int totalSize;

    public SearchPageResponse(List<T> results, boolean hasMore, int totalSize) {
        super(results, hasMore);
        this.totalSize = totalSize;
    }

    public int totalSize() {
        return totalSize;
    }
}
