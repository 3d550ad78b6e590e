// Stand-in for the host's search query; the host evaluates the concrete query types.
package com.atlassian.confluence.search.v2;

public interface SearchQuery {
}
