// Stand-in for the host REST API's page of results.
package com.atlassian.confluence.api.model.pagination;

import java.util.List;

public interface PageResponse<T> {

    List<T> getResults();

    boolean hasMore();

    int size();
}
