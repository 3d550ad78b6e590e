// Stand-in for the host's label manager, written from the plugin's calls.
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ContentEntityObject;

public interface LabelManager {

    /** Adds the label to the content; returns 1 when it was added, 0 when it was there already. */
    int addLabel(ContentEntityObject content, Label label);

    /** Removes the label from the content. */
    void removeLabel(ContentEntityObject content, Label label);

    /** The known label with this name, or null. */
    Label getLabel(String name);

    /** The known label with the name of the given one, or null. */
    Label getLabel(Label label);

    Label createLabel(Label label);
}
