// Stand-in for the host's query that matches one content type.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.SearchQuery;

public class ContentTypeQuery implements SearchQuery {
    private final ContentTypeEnum contentType;

    public ContentTypeQuery(ContentTypeEnum contentType) {
        this.contentType = contentType;
    }

    public ContentTypeEnum getContentType() {
        return contentType;
    }
}
