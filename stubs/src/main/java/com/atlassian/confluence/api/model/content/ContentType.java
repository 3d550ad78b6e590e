// Stand-in for the host REST API's content type values.
package com.atlassian.confluence.api.model.content;

public enum ContentType {
    PAGE
}
