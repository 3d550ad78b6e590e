// Stand-in for atlassian-user's group.
package com.atlassian.user;

public interface Group {

    String getName();
}
