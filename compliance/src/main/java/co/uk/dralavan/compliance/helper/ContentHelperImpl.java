/*
 * Fetches one current page through Confluence's ContentService with history, metadata and space
 * expanded, returning null when nothing matches; the long-id overload wraps the id in a ContentId
 * and delegates.
 */
package co.uk.dralavan.compliance.helper;

import com.atlassian.confluence.api.model.Expansions;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentService;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named
public class ContentHelperImpl implements ContentHelper
{
    private final ContentService contentService;

    @Inject
    public ContentHelperImpl(ContentService contentService)
    {
        this.contentService = contentService;
    }

    @Override
    public Content getContent(long pageId)
    {
        return getContent(ContentId.of(pageId));
    }

    @Override
    public Content getContent(ContentId contentId)
    {
        // The PAGE type and CURRENT status filters make ids of other content types or non-current
        // content return null rather than throw.
        return contentService.find(Expansions.of("history", "metadata", "space").toArray())
                .withType(ContentType.PAGE)
                .withId(contentId)
                .withStatus(ContentStatus.CURRENT)
                .fetchOrNull();
    }
}
