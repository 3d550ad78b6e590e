package co.uk.dralavan.compliance.helper;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;

/**
 * The shown implementation returns null unless the id is a current page.
 */
public interface ContentHelper
{
    /**
     * Get page with default expansions: "history", "metadata", "space"
     *
     * @param pageId page id
     */
    Content getContent(long pageId);

    /**
     * Get page with default expansions: "history", "metadata", "space"
     *
     * @param contentId content id
     */
    Content getContent(ContentId contentId);
}
