// Stand-in for the host REST API's settings service, written from the plugin's calls.
package com.atlassian.confluence.api.service.settings;

import com.atlassian.confluence.api.model.settings.GlobalSettings;

public interface SettingsService {

    GlobalSettings getGlobalSettings();
}
