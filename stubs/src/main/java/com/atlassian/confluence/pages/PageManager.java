// Stand-in for the host's page manager, written from the plugin's calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.spaces.Space;

import java.util.List;

public interface PageManager {

    /** The page (current or old version) with this id, or null. */
    Page getPage(long id);

    List<Page> getPages(Space space, boolean currentOnly);

    /** The given version of the page, or null when there is no such version. */
    AbstractPage getPageByVersion(AbstractPage page, int version);

    void saveContentEntity(ContentEntityObject content, SaveContext saveContext);
}
