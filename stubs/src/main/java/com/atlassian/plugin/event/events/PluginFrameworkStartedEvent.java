// Stand-in for the plugin framework's "framework started" event.
package com.atlassian.plugin.event.events;

public class PluginFrameworkStartedEvent {
    private final Object source;

    public PluginFrameworkStartedEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
