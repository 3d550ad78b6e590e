// Stand-in for the host REST API's single search result; the plugin reads only the count of results.
package com.atlassian.confluence.api.model.search;

public class SearchResult {
}
