// Stand-in for the host's set of content permissions of one type ("View" or "Edit") on a content.
package com.atlassian.confluence.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ContentPermissionSet implements Iterable<ContentPermission> {
    private final String type;
    private final List<ContentPermission> permissions;

    public ContentPermissionSet(String type, Collection<ContentPermission> permissions) {
        this.type = type;
        this.permissions = new ArrayList<>(permissions);
    }

    public String getType() {
        return type;
    }

    public boolean isEmpty() {
        return permissions.isEmpty();
    }

    @Override
    public Iterator<ContentPermission> iterator() {
        return permissions.iterator();
    }
}
