// Stand-in for the host's render context of a content entity. The host renders the macro through
// its conversion context, so it creates none of these.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.renderer.RenderContext;

public class PageContext extends RenderContext {
    private ContentEntityObject entity;

    public ContentEntityObject getEntity() {
        return entity;
    }
}
