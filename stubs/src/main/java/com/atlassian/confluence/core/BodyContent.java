// Stand-in for the host's body of a content entity (storage-format text).
package com.atlassian.confluence.core;

public class BodyContent {
    private final ContentEntityObject content;
    private String body;

    public BodyContent(ContentEntityObject content, String body) {
        this.content = content;
        this.body = body;
    }

    public ContentEntityObject getContent() {
        return content;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
