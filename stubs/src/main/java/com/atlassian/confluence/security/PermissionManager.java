// Stand-in for the host's permission manager, written from the plugin's calls.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

public interface PermissionManager {

    boolean isConfluenceAdministrator(ConfluenceUser user);

    /** Whether the user has the permission on the target (a page or a space; null targets are refused). */
    boolean hasPermission(ConfluenceUser user, Permission permission, Object target);
}
