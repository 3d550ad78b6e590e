// Stand-in for the host's search sort order.
package com.atlassian.confluence.search.v2;

public interface SearchSort {
}
