// Stand-in for the host's save context: whether a save should publish no events.
package com.atlassian.confluence.core;

public interface SaveContext {

    boolean isSuppressEvents();
}
