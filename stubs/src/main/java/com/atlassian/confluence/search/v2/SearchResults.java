// Stand-in for the host's search results: the matches and how many there were before filtering.
package com.atlassian.confluence.search.v2;

import java.util.List;

public class SearchResults {
    private final List<?> all;
    private final int unfilteredResultsCount;

    public SearchResults(List<?> all, int unfilteredResultsCount) {
        this.all = List.copyOf(all);
        this.unfilteredResultsCount = unfilteredResultsCount;
    }

    public List<?> getAll() {
        return all;
    }

    public int getUnfilteredResultsCount() {
        return unfilteredResultsCount;
    }
}
