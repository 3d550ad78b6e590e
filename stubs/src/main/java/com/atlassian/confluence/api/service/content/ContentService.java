// Stand-in for the host REST API's content service, written from the plugin's calls.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;

public interface ContentService {

    ContentFinder find(Expansion... expansions);

    interface ContentFinder {

        ContentFinder withId(ContentId contentId);

        ContentFinder withType(ContentType type);

        ContentFinder withStatus(ContentStatus status);

        ContentFinder withSpace(Space space);

        Content fetchOrNull();

        Content fetchOneOrNull();

        PageResponse<Content> fetchMany(ContentType type, PageRequest request);
    }
}
