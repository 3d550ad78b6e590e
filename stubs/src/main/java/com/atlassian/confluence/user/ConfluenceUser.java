// Stand-in for the host's user.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

/**
 * Unlike the host's ConfluenceUser, which extends com.atlassian.user.User, this stub extends no
 * interface.
 */
public interface ConfluenceUser {

    UserKey getKey();

    String getName();

    String getLowerName();

    String getFullName();

    String getEmail();
}
