// Stand-in for the host's space permission manager, written from the plugin's calls.
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

public interface SpacePermissionManager {

    boolean hasPermission(String permissionType, Space space, ConfluenceUser user);

    void savePermission(SpacePermission permission);

    void flushCaches();
}
