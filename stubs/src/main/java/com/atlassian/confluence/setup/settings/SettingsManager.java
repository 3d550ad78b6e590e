// Stand-in for the host's settings manager, written from the plugin's calls.
package com.atlassian.confluence.setup.settings;

public interface SettingsManager {

    Settings getGlobalSettings();
}
