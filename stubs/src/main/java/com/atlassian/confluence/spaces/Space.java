// Stand-in for the host's space: id, key, name, permissions and home page.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.SpacePermission;

import java.util.ArrayList;
import java.util.List;

public class Space {
    private final long id;
    private final String key;
    private final String name;
    private final List<SpacePermission> permissions = new ArrayList<>();
    private Page homePage;

    public Space(long id, String key, String name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /** The space permissions; the list is live, so the host changes it in place. */
    public List<SpacePermission> getPermissions() {
        return permissions;
    }

    public Page getHomePage() {
        return homePage;
    }

    public void setHomePage(Page homePage) {
        this.homePage = homePage;
    }
}
