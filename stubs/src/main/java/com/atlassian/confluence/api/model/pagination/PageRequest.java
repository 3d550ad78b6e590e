// Stand-in for the host REST API's page request: where a page of results starts and its size.
package com.atlassian.confluence.api.model.pagination;

public interface PageRequest {

    int getStart();

    int getLimit();
}
