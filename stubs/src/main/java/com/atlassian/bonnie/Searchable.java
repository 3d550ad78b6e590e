// Stand-in for the host's type of content the search index holds.
package com.atlassian.bonnie;

public interface Searchable {
}
