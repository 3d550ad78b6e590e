// Stand-in for the host's plain save context, with the builder the plugin uses.
package com.atlassian.confluence.core;

public class DefaultSaveContext implements SaveContext {
    private final boolean suppressEvents;
    private final boolean suppressNotifications;
    private final boolean suppressAutowatch;

    public DefaultSaveContext(boolean suppressEvents, boolean suppressNotifications, boolean suppressAutowatch) {
        this.suppressEvents = suppressEvents;
        this.suppressNotifications = suppressNotifications;
        this.suppressAutowatch = suppressAutowatch;
    }

    @Override
    public boolean isSuppressEvents() {
        return suppressEvents;
    }

    @Override
    public boolean isSuppressNotifications() {
        return suppressNotifications;
    }

    @Override
    public boolean isSuppressAutowatch() {
        return suppressAutowatch;
    }

    public static class Builder {
        private boolean suppressEvents;
        private boolean suppressNotifications;
        private boolean suppressAutowatch;

        public Builder suppressEvents(boolean suppressEvents) {
            this.suppressEvents = suppressEvents;
            return this;
        }

        public Builder suppressNotifications(boolean suppressNotifications) {
            this.suppressNotifications = suppressNotifications;
            return this;
        }

        public Builder suppressAutowatch(boolean suppressAutowatch) {
            this.suppressAutowatch = suppressAutowatch;
            return this;
        }

        public DefaultSaveContext build() {
            return new DefaultSaveContext(suppressEvents, suppressNotifications, suppressAutowatch);
        }
    }
}
