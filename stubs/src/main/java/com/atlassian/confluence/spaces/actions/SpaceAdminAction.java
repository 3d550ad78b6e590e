// Stand-in for the host's base of space administration actions; the host hands in the space.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;

public class SpaceAdminAction extends ConfluenceActionSupport {
    private Space space;

    public void setSpace(Space space) {
        this.space = space;
    }
}
