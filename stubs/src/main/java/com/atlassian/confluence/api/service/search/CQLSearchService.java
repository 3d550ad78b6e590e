// Stand-in for the host REST API's CQL search service, written from the plugin's calls.
package com.atlassian.confluence.api.service.search;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;

public interface CQLSearchService {

    int countContent(String cql);

    int countContent(String cql, SearchContext context);

    PageResponse<Content> searchContent(String cql, PageRequest request, Expansion... expansions);

    SearchPageResponse<SearchResult> search(String cql, SearchOptions options, PageRequest request, Expansion... expansions);
}
