/*
 * Wraps Confluence's SpaceService and CQLSearchService to page through current spaces, fetch one
 * space by key and count spaces with a CQL search. No lookup requests expansions, so returned
 * spaces carry only their base fields.
 */
package co.uk.dralavan.compliance.helper;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.SpaceStatus;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named("spaceHelper")
public class SpaceHelper
{
    @ComponentImport
    private final CQLSearchService cqlSearchService;
    @ComponentImport
    private final SpaceService spaceService;

    @Inject
    public SpaceHelper(CQLSearchService cqlSearchService,
                       SpaceService spaceService)
    {
        this.cqlSearchService = cqlSearchService;
        this.spaceService = spaceService;
    }

    public PageResponse<Space> getCurrentSpaces(int start, int limit)
    {
        // start is the zero-based offset and limit the page size; for example, start 50 and limit
        // 25 request the third page of 25 current spaces.
        return spaceService.find(new Expansion[0]).withStatus(SpaceStatus.CURRENT).fetchMany(new SimplePageRequest(start, limit));
    }

    public Space getSpaceByKey(String spaceKey)
    {
        // Returns null when no space has the key; no status filter applies here, unlike
        // getCurrentSpaces.
        return spaceService.find(new Expansion[0]).withKeys(spaceKey).fetchOrNull();
    }

    public int getSpaceCount()
    {
        // Requesting a single result keeps the search small, since only totalSize, the count of
        // all matches, is read.
        final SearchPageResponse<SearchResult> results = cqlSearchService
                .search("type = space", SearchOptions.builder().build(), new SimplePageRequest(0, 1), new Expansion[0]);

        return results.totalSize();
    }
}
