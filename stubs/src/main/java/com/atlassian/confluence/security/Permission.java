// Stand-in for the host's kinds of permission checked by the permission manager.
package com.atlassian.confluence.security;

public enum Permission {
    VIEW,
    EDIT,
    SET_PERMISSIONS,
    ADMINISTER
}
