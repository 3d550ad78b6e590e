// Stand-in for the host's search: a query and a sort.
package com.atlassian.confluence.search.v2;

public interface ISearch {

    SearchQuery getQuery();

    /** The sort, or null for the default order. */
    SearchSort getSort();
}
