// Stand-in for the host's search.
package com.atlassian.confluence.search.v2;

public interface ISearch {
}
