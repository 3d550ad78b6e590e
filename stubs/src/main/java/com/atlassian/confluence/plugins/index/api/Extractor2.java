// Stand-in for the host's index extractor, implemented by the plugin.
package com.atlassian.confluence.plugins.index.api;

import java.util.Collection;

public interface Extractor2 {

    /** Text to add to the searchable body of the object, or null. */
    StringBuilder extractText(Object searchable);

    /** Fields to add to the index document of the object. */
    Collection<FieldDescriptor> extractFields(Object searchable);
}
