// Stand-in for atlassian-user's group manager, written from the plugin's calls.
package com.atlassian.user;

public interface GroupManager {

    /** Returns the group with this name, or null when there is none. */
    Group getGroup(String groupName) throws EntityException;
}
