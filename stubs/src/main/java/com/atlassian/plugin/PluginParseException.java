// Stand-in for the plugin framework's exception for bad module configuration.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
}
