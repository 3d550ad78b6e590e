// Stand-in for the host's index manager; the plugin takes it but calls nothing on it.
package com.atlassian.confluence.search;

public interface IndexManager {
}
