// Stand-in for the host's helper that reads the web server's connector settings.
package com.atlassian.confluence.util.tomcat;

import java.util.Optional;

public interface TomcatConfigHelper {

    Optional<String> getConnectorPort();

    Optional<Integer> getProxyPort();
}
