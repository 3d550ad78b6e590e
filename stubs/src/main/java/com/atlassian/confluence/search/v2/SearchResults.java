// Stand-in for the host's search results: how many pages matched.
package com.atlassian.confluence.search.v2;

public class SearchResults {
    private final int unfilteredResultsCount;

    public SearchResults(int unfilteredResultsCount) {
        this.unfilteredResultsCount = unfilteredResultsCount;
    }

    public int getUnfilteredResultsCount() {
        return unfilteredResultsCount;
    }
}
