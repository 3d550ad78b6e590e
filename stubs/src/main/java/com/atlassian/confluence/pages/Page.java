// Stand-in for the host's page: an abstract page with a parent, children and a position.
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.List;

public class Page extends AbstractPage {
    private Page parent;
    private List<Page> children = new ArrayList<>();
    private Integer position;

    public Page getParent() {
        return parent;
    }

    public void setParent(Page parent) {
        this.parent = parent;
    }

    /** The child pages; the list is live, so the host changes it in place. */
    public List<Page> getChildren() {
        return children;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    @Override
    public Page getLatestVersion() {
        return (Page) super.getLatestVersion();
    }
}
