// Stand-in for the host's event published when a page moves to another parent or space.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

public class PageMoveEvent extends ConfluenceEvent {
    private final Page page;
    private final Space oldSpace;
    private final boolean movedSpace;

    public PageMoveEvent(Object source, Page page, Space oldSpace, boolean movedSpace) {
        super(source);
        this.page = page;
        this.oldSpace = oldSpace;
        this.movedSpace = movedSpace;
    }

    public Page getPage() {
        return page;
    }

    public Space getOldSpace() {
        return oldSpace;
    }

    public boolean isMovedSpace() {
        return movedSpace;
    }
}
