// Stand-in for the host's event published when a page is created.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageUpdateTrigger;

public class PageCreateEvent extends ConfluenceEvent {
    private final Page page;
    private final PageUpdateTrigger updateTrigger;

    public PageCreateEvent(Object source, Page page, PageUpdateTrigger updateTrigger) {
        super(source);
        this.page = page;
        this.updateTrigger = updateTrigger;
    }

    public Page getPage() {
        return page;
    }

    public ContentEntityObject getContent() {
        return page;
    }

    public PageUpdateTrigger getUpdateTrigger() {
        return updateTrigger;
    }
}
