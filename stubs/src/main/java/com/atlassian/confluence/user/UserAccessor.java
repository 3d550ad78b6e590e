// Stand-in for the host's user accessor, written from the plugin's calls.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;

public interface UserAccessor {

    /** The user with this name, or null. */
    ConfluenceUser getUserByName(String username);

    /** The user with this key, or null. */
    ConfluenceUser getUserByKey(UserKey userKey);

    /** The user with this key, or null. */
    ConfluenceUser getExistingUserByKey(UserKey userKey);

    boolean exists(String username);

    boolean isDeactivated(String username);

    Iterable<ConfluenceUser> getMembers(Group group);

    ProfilePictureInfo getUserProfilePicture(ConfluenceUser user);
}
