// Stand-in for UPM's plugin licence, written from the plugin's calls.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import java.time.ZonedDateTime;

public interface PluginLicense {

    boolean isEvaluation();

    boolean isDataCenter();

    boolean isMaintenanceExpired();

    boolean isValid();

    Option<LicenseError> getError();

    Option<ZonedDateTime> getMaintenanceExpiryZonedDate();
}
