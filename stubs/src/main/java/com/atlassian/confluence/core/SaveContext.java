// Stand-in for the host's save context: what a save should not trigger.
package com.atlassian.confluence.core;

public interface SaveContext {

    boolean isSuppressEvents();

    boolean isSuppressNotifications();

    boolean isSuppressAutowatch();
}
