// Stand-in for the host's plain save context, with the builder the plugin uses. The host sends no
// notifications and keeps no watches, so only the events setting is kept.
package com.atlassian.confluence.core;

public class DefaultSaveContext implements SaveContext {
    private final boolean suppressEvents;

    public DefaultSaveContext(boolean suppressEvents) {
        this.suppressEvents = suppressEvents;
    }

    @Override
    public boolean isSuppressEvents() {
        return suppressEvents;
    }

    public static class Builder {
        private boolean suppressEvents;

        public Builder suppressEvents(boolean suppressEvents) {
            this.suppressEvents = suppressEvents;
            return this;
        }

        public Builder suppressNotifications(boolean suppressNotifications) {
            return this;
        }

        public Builder suppressAutowatch(boolean suppressAutowatch) {
            return this;
        }

        public DefaultSaveContext build() {
            return new DefaultSaveContext(suppressEvents);
        }
    }
}
