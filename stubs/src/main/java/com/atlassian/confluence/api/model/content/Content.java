// Stand-in for the host REST API's content model.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.reference.Reference;

/**
 * Keeps only id, title, version and space; the real Content has many more.
 */
public class Content {
    private final ContentId id;
    private final String title;
    private final Version version;
    private final Space space;

    public Content(ContentId id, String title, Version version, Space space) {
        this.id = id;
        this.title = title;
        this.version = version;
        this.space = space;
    }

    public ContentId getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Version getVersion() {
        return version;
    }

    public Space getSpace() {
        return space;
    }

    public Reference<Space> getSpaceRef() {
        return new Reference<>(space);
    }
}
