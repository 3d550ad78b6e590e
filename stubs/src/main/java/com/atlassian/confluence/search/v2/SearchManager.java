// Stand-in for the host's search manager (search v2), written from the plugin's calls.
package com.atlassian.confluence.search.v2;

public interface SearchManager {

    SearchResults search(ISearch search) throws InvalidSearchException;
}
