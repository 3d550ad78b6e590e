// Stand-in for the host's drafts helper, written from the plugin's calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public interface DraftsTransitionHelper {

    /** The draft with this id, or null. */
    ContentEntityObject getDraft(long draftId);
}
