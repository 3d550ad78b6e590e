// Stand-in for the host's licence service, written from the plugin's calls.
package com.atlassian.confluence.license;

public interface LicenseService {

    boolean isLicensedForDataCenter();
}
