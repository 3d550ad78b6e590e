// Stand-in for the host's base of space administration actions; the host hands in the space.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;

public class SpaceAdminAction extends ConfluenceActionSupport {
    private String spaceKey;
    private Space space;

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
        if (space != null) {
            this.spaceKey = space.getKey();
        }
    }
}
