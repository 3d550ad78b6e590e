// Stand-in for the host's event published when a page is copied.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Page;

public class PageCopyEvent extends ConfluenceEvent {
    private final Page origin;
    private final Page destination;

    public PageCopyEvent(Object source, Page origin, Page destination) {
        super(source);
        this.origin = origin;
        this.destination = destination;
    }

    public Page getOrigin() {
        return origin;
    }

    public Page getDestination() {
        return destination;
    }

    /** The new page, that is the copy. */
    public Page getPage() {
        return destination;
    }
}
