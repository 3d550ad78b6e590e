// Stand-in for the host's content permission manager, written from the plugin's calls.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.ContentPermission;

import java.util.Collection;
import java.util.Map;

public interface ContentPermissionManager {

    /** Replaces the entity's permission sets by the given ones, keyed by permission type ("View", "Edit"). */
    void setContentPermissions(Map<String, Collection<ContentPermission>> permissions, ContentEntityObject content);
}
