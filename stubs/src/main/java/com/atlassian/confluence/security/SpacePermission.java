// Stand-in for the host's space permission: a permission type granted in a space to a user or a group.
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Objects;

public class SpacePermission {
    public static final String VIEWSPACE_PERMISSION = "VIEWSPACE";
    public static final String CREATEEDIT_PAGE_PERMISSION = "EDITSPACE";
    public static final String SET_PAGE_PERMISSIONS_PERMISSION = "SETPAGEPERMISSIONS";
    public static final String SET_PERMISSIONS_PERMISSION = "SETSPACEPERMISSIONS";
    public static final String SET_SPACE_PERMISSIONS = SET_PERMISSIONS_PERMISSION;

    private final String type;
    private final Space space;
    private final String group;
    private final ConfluenceUser userSubject;

    public SpacePermission(String type, Space space, String group, ConfluenceUser userSubject) {
        this.type = type;
        this.space = space;
        this.group = group;
        this.userSubject = userSubject;
    }

    public static SpacePermission createUserSpacePermission(String type, Space space, ConfluenceUser user) {
        return new SpacePermission(type, space, null, user);
    }

    public static SpacePermission createGroupSpacePermission(String type, Space space, String group) {
        return new SpacePermission(type, space, group, null);
    }

    public String getType() {
        return type;
    }

    public Space getSpace() {
        return space;
    }

    public String getGroup() {
        return group;
    }

    public ConfluenceUser getUserSubject() {
        return userSubject;
    }

    public boolean isGroupPermission() {
        return group != null;
    }

    public boolean isUserPermission() {
        return userSubject != null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SpacePermission)) {
            return false;
        }
        SpacePermission that = (SpacePermission) o;
        return Objects.equals(type, that.type)
                && Objects.equals(space == null ? null : space.getKey(), that.space == null ? null : that.space.getKey())
                && Objects.equals(group, that.group)
                && Objects.equals(userSubject, that.userSubject);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, space == null ? null : space.getKey(), group, userSubject);
    }
}
