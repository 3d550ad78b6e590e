// Stand-in for UPM's licence error kinds.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED
}
