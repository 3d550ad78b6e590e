// Stand-in for the host's Velocity rendering service, written from the plugin's calls.
package com.atlassian.confluence.plugin.services;

import java.util.Map;

public interface VelocityHelperService {

    String getRenderedTemplate(String templatePath, Map<String, Object> context);
}
