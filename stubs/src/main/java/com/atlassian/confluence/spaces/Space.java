// Stand-in for the host's space: id, key, name, permissions and home page.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.SpacePermission;

import java.util.ArrayList;
import java.util.List;

public class Space {
    private long id;
    private String key;
    private String name;
    private List<SpacePermission> permissions = new ArrayList<>();
    private Page homePage;

    public Space() {
    }

    public Space(long id, String key, String name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    @Override
    public String toString() {
        return "Space{id=" + id + ", key=" + key + "}";
    }
}
