// Stand-in for the host's context of a storage-to-view conversion: the entity and the output type.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;

public class ConversionContext {
    private final ContentEntityObject entity;
    private final String outputType;

    public ConversionContext(ContentEntityObject entity, String outputType) {
        this.entity = entity;
        this.outputType = outputType;
    }

    /** The entity being rendered, or null. */
    public ContentEntityObject getEntity() {
        return entity;
    }

    /** The output type, e.g. "display", "preview", "email" or "pdf". */
    public String getOutputType() {
        return outputType;
    }
}
