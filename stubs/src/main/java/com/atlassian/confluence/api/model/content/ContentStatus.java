// Stand-in for the host REST API's content status values.
package com.atlassian.confluence.api.model.content;

public enum ContentStatus {
    CURRENT,
    TRASHED,
    HISTORICAL,
    DRAFT
}
