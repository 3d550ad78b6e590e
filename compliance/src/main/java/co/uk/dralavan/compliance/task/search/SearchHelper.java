/*
 * Contract for cursor-paged searches. An implementation parses an opaque cursor, builds a query
 * that fetches one row more than the page limit and a count query over the same filter, and makes
 * prev and next cursors from a page. generateSearchResponse ties these together once the rows are
 * fetched.
 */
package co.uk.dralavan.compliance.task.search;

import co.uk.dralavan.compliance.search.SearchCursor;
import co.uk.dralavan.compliance.search.SearchResponse;

import java.util.Collections;
import java.util.List;

import net.java.ao.Query;

public interface SearchHelper<C extends SearchCursor<?>, FilterT, SearchResultT> {
    C parseCursor(String cursor);

    Query generateQuery(C searchCursor,
                        FilterT filter,
                        int limit,
                        boolean oldestFirst);

    Query generateCountQuery(FilterT filter);

    String generatePrevCursor(C searchCursor,
                              List<SearchResultT> results,
                              boolean isMore);

    String generateNextCursor(C searchCursor,
                              List<SearchResultT> results,
                              boolean isMore);

    default SearchResponse<SearchResultT> generateSearchResponse(int totalCount,
                                                                 int limit,
                                                                 C searchCursor,
                                                                 List<SearchResultT> results) {
        // Example: limit 20 with 21 rows fetched means isMore, and the 21st row is dropped;
        // results must be a modifiable list.
        boolean isMore = results.size() > limit;
        // remove last element if there are more results than the limit
        if (isMore) {
            results.remove(results.size() - 1);
        }

        // A prev page comes back in reversed order, so it is flipped before cursors read its first
        // and last rows.
        if (searchCursor != null && !searchCursor.isNext()) {
            Collections.reverse(results);
        }
        String prevCursor = generatePrevCursor(searchCursor, results, isMore);
        String nextCursor = generateNextCursor(searchCursor, results, isMore);

        return new SearchResponse<>(results, prevCursor, nextCursor, totalCount);
    }
}
