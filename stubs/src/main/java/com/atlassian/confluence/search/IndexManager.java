// Stand-in for the host's index manager. The host's search indexes each page when it searches, so
// a reindex has nothing to refresh.
package com.atlassian.confluence.search;

import com.atlassian.bonnie.Searchable;

public interface IndexManager {

    default void reIndex(Searchable searchable) {
    }
}
