// Stand-in for the plugin framework's "framework started" event.
package com.atlassian.plugin.event.events;

public class PluginFrameworkStartedEvent {
}
