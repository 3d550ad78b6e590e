// Stand-in for the host's boolean query: all of must, any of should (when given), none of mustNot.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class BooleanQuery implements SearchQuery {
    private final List<SearchQuery> mustQueries;
    private final List<SearchQuery> shouldQueries;
    private final List<SearchQuery> mustNotQueries;

    public BooleanQuery(Collection<? extends SearchQuery> mustQueries, Collection<? extends SearchQuery> shouldQueries,
                        Collection<? extends SearchQuery> mustNotQueries) {
        this.mustQueries = List.copyOf(mustQueries);
        this.shouldQueries = List.copyOf(shouldQueries);
        this.mustNotQueries = List.copyOf(mustNotQueries);
    }

    public static BooleanQuery andQuery(SearchQuery... queries) {
        return new BooleanQuery(Arrays.asList(queries), List.of(), List.of());
    }

    public List<SearchQuery> getMustQueries() {
        return mustQueries;
    }

    public List<SearchQuery> getShouldQueries() {
        return shouldQueries;
    }

    public List<SearchQuery> getMustNotQueries() {
        return mustNotQueries;
    }
}
